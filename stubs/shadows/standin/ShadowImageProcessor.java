/*
 * Handles key a shared map of one-element flags, which jniCancel sets and jniProcess checks before
 * tiling, before each tile and before writing the .ref. A destroyed handle gives
 * ProcessorDestroyed. A cancelled run still returns NoError, but writes neither the .ref nor the
 * Completed report. Progress reaches the real object through a reflective call to its private
 * reportProgress. The file extension picks the reader. An image takes its georeferencing from
 * GeoTIFF tags first, then from a .ref beside it, then from an .aux.xml. A PDF page takes it from
 * a least-squares affine fit over at least three viewport point pairs. Tiling doubles the raster
 * and writes at most three levels, from full size down to a quarter. The .ref records the
 * undoubled size.
 */
package standin;

import com.Allabex.Api.ImageProcessor.ImageProcessor;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the native image processor, which turns a map file (PDF page, TIFF, JPEG or PNG)
 * into the map's tile pyramid: `tiles/<level>x<row>x<col>.png` (256-pixel PNGs; file level
 * min(pyramid levels, 2) is full size, each lower level half the one above) under the output
 * folder, and `<name>.ref` beside it (line 1: the coordinate system's WKT, line 2: GDAL's affine
 * transform from pixel of the referenced raster to that system, line 3: "width,height" of that
 * raster; the tiles are twice its size). The georeferencing comes from the input: a GeoPDF page's
 * measure dictionary, GeoTIFF tie-point / pixel-scale tags with an EPSG code, or a `.ref` or
 * `.aux.xml` beside the image (given a `.ref`, the image of the same name beside it is processed). PDFs render through PDFBox, images decode through ImageIO.
 */
@Implements(ImageProcessor.class)
public class ShadowImageProcessor {

    static final int TILE = 256;
    static final double DEFAULT_DPI = 150;

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, boolean[]> CANCELLED = new ConcurrentHashMap<>();

    @RealObject
    private ImageProcessor real;

    /** The decoded input and the georeferencing of its pixels (null gt when it carries none). */
    static final class Raster {
        BufferedImage image;
        double[] gt;
        String wkt = "";
    }

    static final class Failure extends Exception {
        final ImageProcessor.EImageProcessorError error;

        Failure(ImageProcessor.EImageProcessorError error) {
            this.error = error;
        }
    }

    @Implementation
    protected long jniCreate() {
        long handle = NEXT.getAndIncrement();
        CANCELLED.put(handle, new boolean[1]);
        return handle;
    }

    @Implementation
    protected void jniDestroy(long ptr) {
        CANCELLED.remove(ptr);
    }

    @Implementation
    protected void jniCancel(long ptr) {
        boolean[] c = CANCELLED.get(ptr);
        if (c != null) {
            c[0] = true;
        }
    }

    // ImageProcessorStep passes: dpi, map file, output folder, and its two preferences.
    @Implementation
    protected int jniProcess(long ptr, double dpi, String imagePath, String projectPath,
                             boolean resaveTiles, boolean includePointFeatures) {
        boolean[] cancelled = CANCELLED.get(ptr);
        if (cancelled == null) {
            return ImageProcessor.EImageProcessorError.ProcessorDestroyed.ordinal();
        }
        try {
            File input = new File(imagePath);
            report(ImageProcessor.EProgressType.Processing, 0);
            Raster raster = read(input, dpi);
            report(ImageProcessor.EProgressType.Processing, 100);
            if (!cancelled[0]) {
                writeTiles(raster, new File(projectPath), cancelled);
            }
            if (!cancelled[0]) {
                writeRef(raster, new File(projectPath, baseName(input) + ".ref"));
                report(ImageProcessor.EProgressType.Completed, 100);
            }
            return ImageProcessor.EImageProcessorError.NoError.ordinal();
        } catch (Failure f) {
            report(ImageProcessor.EProgressType.Error, 0);
            return f.error.ordinal();
        } catch (IOException | RuntimeException e) {
            report(ImageProcessor.EProgressType.Error, 0);
            return ImageProcessor.EImageProcessorError.UnknownError.ordinal();
        }
    }

    private void report(ImageProcessor.EProgressType type, float progress) {
        try {
            Method m = ImageProcessor.class.getDeclaredMethod("reportProgress", int.class, float.class);
            m.setAccessible(true);
            m.invoke(real, type.ordinal(), progress);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String baseName(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    static String extension(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
    }

    static Raster read(File input, double dpi) throws Failure, IOException {
        String ext = extension(input);
        switch (ext) {
            case "pdf":
                return readPdf(input, dpi > 0 ? dpi : DEFAULT_DPI);
            case "tif":
            case "tiff":
                return readImage(input, ImageProcessor.EImageProcessorError.CannotOpenTIFFFile);
            case "png":
            case "jpg":
            case "jpeg":
                return readImage(input, ImageProcessor.EImageProcessorError.IncorrectFileType);
            case "ref":
                for (String e : new String[]{"png", "jpg", "jpeg", "tif", "tiff"}) {
                    File image = new File(input.getParentFile(), baseName(input) + "." + e);
                    if (image.isFile()) {
                        return readImage(image, ImageProcessor.EImageProcessorError.IncorrectFileType);
                    }
                }
                throw new Failure(ImageProcessor.EImageProcessorError.NoRefProcessor);
            default:
                throw new Failure(ImageProcessor.EImageProcessorError.IncorrectFileType);
        }
    }

    static Raster readImage(File input, ImageProcessor.EImageProcessorError unreadable) throws Failure, IOException {
        Raster r = new Raster();
        try (ImageInputStream in = ImageIO.createImageInputStream(input)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new Failure(unreadable);
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                r.image = reader.read(0);
                geoTiff(reader.getImageMetadata(0), r);
            } catch (IOException | RuntimeException e) {
                throw new Failure(unreadable);
            } finally {
                reader.dispose();
            }
        }
        if (r.gt == null) {
            File ref = new File(input.getParentFile(), baseName(input) + ".ref");
            File aux = new File(input.getPath() + ".aux.xml");
            ShadowGeoreferencing.Transformer t = ref.isFile() ? ShadowGeoreferencing.readRef(ref)
                    : aux.isFile() ? ShadowGeoreferencing.readAux(aux, 0, 0) : null;
            if (t != null) {
                r.gt = t.gt;
                r.wkt = t.wkt;
            }
        }
        return r;
    }

    /** GeoTIFF: ModelPixelScale (33550), ModelTiepoint (33922) and the GeoKeyDirectory's EPSG code (34735). */
    static void geoTiff(IIOMetadata metadata, Raster r) {
        if (metadata == null || !"javax_imageio_tiff_image_1.0".equals(metadata.getNativeMetadataFormatName())) {
            return;
        }
        Node root = metadata.getAsTree("javax_imageio_tiff_image_1.0");
        double[] scale = null;
        double[] tie = null;
        double[] keys = null;
        NodeList fields = ((org.w3c.dom.Element) root).getElementsByTagName("TIFFField");
        for (int i = 0; i < fields.getLength(); i++) {
            org.w3c.dom.Element field = (org.w3c.dom.Element) fields.item(i);
            int number = Integer.parseInt(field.getAttribute("number"));
            if (number == 33550) {
                scale = values(field);
            } else if (number == 33922) {
                tie = values(field);
            } else if (number == 34735) {
                keys = values(field);
            }
        }
        if (scale == null || tie == null || scale.length < 2 || tie.length < 6) {
            return;
        }
        // tie point: raster (i, j, k) -> model (x, y, z)
        r.gt = new double[]{tie[3] - tie[0] * scale[0], scale[0], 0, tie[4] + tie[1] * scale[1], 0, -scale[1]};
        int epsg = 0;
        if (keys != null) {
            for (int k = 4; k + 3 < keys.length; k += 4) {
                int id = (int) keys[k];
                if ((id == 3072 || id == 2048) && keys[k + 1] == 0 && keys[k + 3] > 0 && keys[k + 3] < 32767) {
                    epsg = (int) keys[k + 3];
                    if (id == 3072) {
                        break;
                    }
                }
            }
        }
        r.wkt = (epsg == 0 || epsg == 4326) ? "" : "EPSG:" + epsg;
    }

    private static double[] values(org.w3c.dom.Element field) {
        NodeList v = field.getElementsByTagName("*");
        java.util.List<Double> out = new java.util.ArrayList<>();
        for (int i = 0; i < v.getLength(); i++) {
            String value = ((org.w3c.dom.Element) v.item(i)).getAttribute("value");
            if (!value.isEmpty()) {
                out.add(Double.parseDouble(value));
            }
        }
        double[] d = new double[out.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = out.get(i);
        }
        return d;
    }

    static Raster readPdf(File input, double dpi) throws Failure, IOException {
        PDDocument doc;
        try {
            doc = PDDocument.load(input);
        } catch (InvalidPasswordException e) {
            throw new Failure(ImageProcessor.EImageProcessorError.PDFPasswordError);
        } catch (IOException e) {
            throw new Failure(ImageProcessor.EImageProcessorError.CannotLoadPdfDocument);
        }
        try {
            if (doc.getNumberOfPages() == 0) {
                throw new Failure(ImageProcessor.EImageProcessorError.CannotLoadPdfPage);
            }
            Raster r = new Raster();
            try {
                r.image = new PDFRenderer(doc).renderImageWithDPI(0, (float) dpi);
            } catch (IOException | RuntimeException e) {
                throw new Failure(ImageProcessor.EImageProcessorError.CannotLoadPdfPage);
            } catch (OutOfMemoryError e) {
                throw new Failure(ImageProcessor.EImageProcessorError.CannotLoadPdfOutOfMemory);
            }
            PDPage page = doc.getPage(0);
            try {
                geoPdf(page, dpi, r);
            } catch (RuntimeException e) {
                throw new Failure(ImageProcessor.EImageProcessorError.PDFReferencingReadFailure);
            }
            return r;
        } finally {
            doc.close();
        }
    }

    /**
     * ISO 32000 geospatial measure: the page's /VP viewport with /BBox and a /Measure of subtype
     * /GEO whose /LPTS (unit square of the BBox) pair with /GPTS (latitude, longitude on the /GCS).
     */
    static void geoPdf(PDPage page, double dpi, Raster r) {
        COSBase vps = page.getCOSObject().getDictionaryObject(COSName.getPDFName("VP"));
        if (!(vps instanceof COSArray) || ((COSArray) vps).size() == 0) {
            return;
        }
        COSDictionary vp = (COSDictionary) ((COSArray) vps).getObject(0);
        COSArray bbox = (COSArray) vp.getDictionaryObject(COSName.BBOX);
        COSDictionary measure = (COSDictionary) vp.getDictionaryObject(COSName.getPDFName("Measure"));
        if (bbox == null || measure == null) {
            return;
        }
        double[] b = numbers(bbox);
        double[] lpts = numbers((COSArray) measure.getDictionaryObject(COSName.getPDFName("LPTS")));
        double[] gpts = numbers((COSArray) measure.getDictionaryObject(COSName.getPDFName("GPTS")));
        String wkt = "";
        COSBase gcs = measure.getDictionaryObject(COSName.getPDFName("GCS"));
        if (gcs instanceof COSDictionary) {
            COSBase w = ((COSDictionary) gcs).getDictionaryObject(COSName.getPDFName("WKT"));
            if (w instanceof COSString) {
                wkt = ((COSString) w).getString();
            } else {
                COSBase epsg = ((COSDictionary) gcs).getDictionaryObject(COSName.getPDFName("EPSG"));
                if (epsg instanceof COSNumber) {
                    wkt = "EPSG:" + ((COSNumber) epsg).intValue();
                }
            }
        }
        int n = Math.min(lpts.length, gpts.length) / 2;
        if (n < 3) {
            throw new IllegalArgumentException("too few points");
        }
        PDRectangle media = page.getCropBox();
        double s = dpi / 72.0;
        ShadowGeoreferencing.Crs crs = ShadowGeoreferencing.Crs.fromWkt(wkt);
        double[] px = new double[n];
        double[] py = new double[n];
        double[] cx = new double[n];
        double[] cy = new double[n];
        double x0 = Math.min(b[0], b[2]);
        double y0 = Math.min(b[1], b[3]);
        double w = Math.abs(b[2] - b[0]);
        double h = Math.abs(b[3] - b[1]);
        for (int i = 0; i < n; i++) {
            double ux = x0 + lpts[2 * i] * w;
            double uy = y0 + lpts[2 * i + 1] * h;
            px[i] = (ux - media.getLowerLeftX()) * s;
            py[i] = (media.getUpperRightY() - uy) * s;
            double[] wgs = crs.fromGeodetic(gpts[2 * i], gpts[2 * i + 1]);
            double[] xy = crs.fromWgs84(wgs[0], wgs[1]);
            cx[i] = xy[0];
            cy[i] = xy[1];
        }
        double[] ax = fit(px, py, cx);
        double[] ay = fit(px, py, cy);
        r.gt = new double[]{ax[0], ax[1], ax[2], ay[0], ay[1], ay[2]};
        r.wkt = wkt;
    }

    private static double[] numbers(COSArray a) {
        double[] d = new double[a == null ? 0 : a.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = ((COSNumber) a.getObject(i)).doubleValue();
        }
        return d;
    }

    /** Least-squares v = c0 + c1*x + c2*y. */
    static double[] fit(double[] x, double[] y, double[] v) {
        double[][] m = new double[3][4];
        for (int i = 0; i < x.length; i++) {
            double[] row = {1, x[i], y[i]};
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    m[a][b] += row[a] * row[b];
                }
                m[a][3] += row[a] * v[i];
            }
        }
        for (int c = 0; c < 3; c++) {
            int p = c;
            for (int r = c + 1; r < 3; r++) {
                if (Math.abs(m[r][c]) > Math.abs(m[p][c])) {
                    p = r;
                }
            }
            double[] t = m[c];
            m[c] = m[p];
            m[p] = t;
            for (int r = 0; r < 3; r++) {
                if (r != c) {
                    double f = m[r][c] / m[c][c];
                    for (int k = c; k < 4; k++) {
                        m[r][k] -= f * m[c][k];
                    }
                }
            }
        }
        return new double[]{m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2]};
    }

    private void writeTiles(Raster raster, File outputFolder, boolean[] cancelled) throws IOException {
        int width = raster.image.getWidth() * 2;
        int height = raster.image.getHeight() * 2;
        int levels = 0;
        for (int w = width, h = height; w > TILE || h > TILE; w /= 2, h /= 2) {
            levels++;
        }
        int maxLevel = Math.min(levels, 2);
        File tiles = new File(outputFolder, "tiles");
        tiles.mkdirs();
        int total = 0;
        for (int level = maxLevel; level >= 0; level--) {
            int f = 1 << (maxLevel - level);
            total += ((width / f + TILE - 1) / TILE) * ((height / f + TILE - 1) / TILE);
        }
        int done = 0;
        for (int level = maxLevel; level >= 0 && !cancelled[0]; level--) {
            int f = 1 << (maxLevel - level);
            int w = Math.max(1, width / f);
            int h = Math.max(1, height / f);
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(raster.image, 0, 0, w, h, null);
            g.dispose();
            for (int row = 0; row * TILE < h && !cancelled[0]; row++) {
                for (int col = 0; col * TILE < w && !cancelled[0]; col++) {
                    int tw = Math.min(TILE, w - col * TILE);
                    int th = Math.min(TILE, h - row * TILE);
                    BufferedImage tile = scaled.getSubimage(col * TILE, row * TILE, tw, th);
                    ImageIO.write(tile, "png", new File(tiles, String.format(Locale.ENGLISH, "%dx%dx%d.png", level, row, col)));
                    done++;
                    report(ImageProcessor.EProgressType.Tiling, 100f * done / total);
                }
            }
        }
    }

    static void writeRef(Raster raster, File ref) throws IOException {
        try (PrintWriter w = new PrintWriter(ref, StandardCharsets.UTF_8.name())) {
            w.println(raster.wkt == null ? "" : raster.wkt);
            if (raster.gt == null) {
                w.println("");
            } else {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    if (i > 0) {
                        b.append(',');
                    }
                    b.append(raster.gt[i]);
                }
                w.println(b);
            }
            w.println(raster.image.getWidth() + "," + raster.image.getHeight());
        }
    }
}
