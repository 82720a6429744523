// Stand-in for Google Play services vision's com.google.android.gms.vision.barcode.BarcodeDetector
// (play-services-vision), whose decoder lives in the Play services APK. This one decodes each frame in-process
// with ZXing (com.google.zxing:core): the luminance of the frame (the Y plane of NV21/NV16/YV12 data, or the
// pixels of a bitmap) is binarized and searched for the requested formats. A barcode keeps its id across frames
// while its format and value stay the same, so a MultiProcessor can track it.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode>
{
    private static final int[] FORMAT_BITS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final Map<String, Integer> ids = new HashMap<>();
    private int nextId = 0;

    private BarcodeDetector(int formats)
    {
        List<BarcodeFormat> possibleFormats = new ArrayList<>();
        for (int i = 0; i < FORMAT_BITS.length; i++)
        {
            if (formats == Barcode.ALL_FORMATS || (formats & FORMAT_BITS[i]) != 0)
            {
                possibleFormats.add(ZXING_FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame)
    {
        if (frame == null)
        {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<Barcode> detected = new SparseArray<>();
        LuminanceSource source = luminanceOf(frame);
        if (source == null)
        {
            return detected;
        }

        Result[] results;
        MultiFormatReader reader = new MultiFormatReader();
        try
        {
            results = new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        }
        catch (NotFoundException e)
        {
            return detected;
        }

        for (Result result : results)
        {
            Barcode barcode = toBarcode(result, frame.getMetadata());
            String key = barcode.format + ":" + barcode.rawValue;
            Integer id = ids.get(key);
            if (id == null)
            {
                id = nextId++;
                ids.put(key, id);
            }
            detected.put(id, barcode);
        }
        return detected;
    }

    private static LuminanceSource luminanceOf(Frame frame)
    {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        if (width <= 0 || height <= 0)
        {
            return null;
        }

        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null)
        {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }

        // NV21, NV16 and YV12 all start with the full-resolution Y plane, which is the luminance.
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] luminance = new byte[width * height];
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        view.get(luminance, 0, luminance.length);
        return new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
    }

    private static Barcode toBarcode(Result result, Frame.Metadata metadata)
    {
        int format = Barcode.ALL_FORMATS;
        for (int i = 0; i < ZXING_FORMATS.length; i++)
        {
            if (ZXING_FORMATS[i] == result.getBarcodeFormat())
            {
                format = FORMAT_BITS[i];
            }
        }

        String rawValue = result.getText();
        ParsedResult parsed = ResultParser.parseResult(result);
        int valueFormat;
        Barcode.UrlBookmark url = null;
        switch (parsed.getType())
        {
            case URI:
                // Text that only looks like an address, with no scheme, stays text.
                if (!rawValue.matches("(?s)^\\s*[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
                {
                    valueFormat = Barcode.TEXT;
                    break;
                }
                valueFormat = Barcode.URL;
                URIParsedResult uri = (URIParsedResult) parsed;
                url = new Barcode.UrlBookmark(uri.getTitle(), uri.getURI());
                break;
            case EMAIL_ADDRESS:
                valueFormat = Barcode.EMAIL;
                break;
            case TEL:
                valueFormat = Barcode.PHONE;
                break;
            case SMS:
                valueFormat = Barcode.SMS;
                break;
            case GEO:
                valueFormat = Barcode.GEO;
                break;
            case WIFI:
                valueFormat = Barcode.WIFI;
                break;
            case ADDRESSBOOK:
                valueFormat = Barcode.CONTACT_INFO;
                break;
            case CALENDAR:
                valueFormat = Barcode.CALENDAR_EVENT;
                break;
            case ISBN:
                valueFormat = Barcode.ISBN;
                break;
            case PRODUCT:
                valueFormat = Barcode.PRODUCT;
                break;
            // No case gives DRIVER_LICENSE, so a driver licence in a PDF417 code comes out as TEXT
            // here, while Play services parses such codes into a driver licence value.
            default:
                valueFormat = Barcode.TEXT;
                break;
        }

        ResultPoint[] resultPoints = result.getResultPoints();
        List<Point> corners = new ArrayList<>();
        if (resultPoints != null)
        {
            for (ResultPoint point : resultPoints)
            {
                if (point != null)
                {
                    corners.add(rotate(Math.round(point.getX()), Math.round(point.getY()), metadata));
                }
            }
        }

        return new Barcode(format, rawValue, parsed.getDisplayResult(), valueFormat, corners.toArray(new Point[0]), url);
    }

    /**
     * Image coordinates to the coordinates of the upright frame, which is the image turned clockwise by the
     * frame's rotation.
     */
    private static Point rotate(int x, int y, Frame.Metadata metadata)
    {
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        switch (metadata.getRotation())
        {
            case Frame.ROTATION_90:
                return new Point(height - 1 - y, x);
            case Frame.ROTATION_180:
                return new Point(width - 1 - x, height - 1 - y);
            case Frame.ROTATION_270:
                return new Point(y, width - 1 - x);
            default:
                return new Point(x, y);
        }
    }

    public static class Builder
    {
        private final Context context;
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setBarcodeFormats(int formats)
        {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build()
        {
            // The builder's context is never used here, while Play services' builder needs it to
            // load its decoder.
            return new BarcodeDetector(formats);
        }
    }
}
