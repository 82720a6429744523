// Stand-in for Google Play services vision's com.google.android.gms.vision.barcode.Barcode (play-services-vision):
// one decoded barcode: its format, raw and display values, the kind of value it holds, its corner points, and
// the URL when it holds one.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable
{
    // Barcode formats, as a bit mask for BarcodeDetector.Builder.setBarcodeFormats.
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    // Kinds of value.
    public static final int CONTACT_INFO = 1;
    public static final int EMAIL = 2;
    public static final int ISBN = 3;
    public static final int PHONE = 4;
    public static final int PRODUCT = 5;
    public static final int SMS = 6;
    public static final int TEXT = 7;
    public static final int URL = 8;
    public static final int WIFI = 9;
    public static final int GEO = 10;
    public static final int CALENDAR_EVENT = 11;
    public static final int DRIVER_LICENSE = 12;

    public int format;
    public String rawValue;
    public String displayValue;
    public int valueFormat;
    public Point[] cornerPoints;
    /**
     * Of the typed values only url is kept. Play services' Barcode also has fields such as email,
     * phone, sms, wifi and geoPoint, which are absent here, so those values reach callers only as
     * rawValue and displayValue.
     */
    public UrlBookmark url;

    public Barcode()
    {
    }

    public Barcode(int format, String rawValue, String displayValue, int valueFormat, Point[] cornerPoints, UrlBookmark url)
    {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.valueFormat = valueFormat;
        this.cornerPoints = cornerPoints;
        this.url = url;
    }

    /**
     * The smallest rectangle that holds all corner points; empty when there are none.
     */
    public Rect getBoundingBox()
    {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        if (cornerPoints == null || cornerPoints.length == 0)
        {
            return new Rect();
        }
        for (Point point : cornerPoints)
        {
            left = Math.min(left, point.x);
            top = Math.min(top, point.y);
            right = Math.max(right, point.x);
            bottom = Math.max(bottom, point.y);
        }
        return new Rect(left, top, right, bottom);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(format);
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        dest.writeInt(valueFormat);
        dest.writeTypedArray(cornerPoints, flags);
        dest.writeParcelable(url, flags);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>()
    {
        @Override
        public Barcode createFromParcel(Parcel in)
        {
            Barcode barcode = new Barcode();
            barcode.format = in.readInt();
            barcode.rawValue = in.readString();
            barcode.displayValue = in.readString();
            barcode.valueFormat = in.readInt();
            barcode.cornerPoints = in.createTypedArray(Point.CREATOR);
            barcode.url = in.readParcelable(UrlBookmark.class.getClassLoader());
            return barcode;
        }

        @Override
        public Barcode[] newArray(int size)
        {
            return new Barcode[size];
        }
    };

    public static class UrlBookmark implements Parcelable
    {
        public String title;
        public String url;

        public UrlBookmark()
        {
        }

        public UrlBookmark(String title, String url)
        {
            this.title = title;
            this.url = url;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(title);
            dest.writeString(url);
        }

        public static final Creator<UrlBookmark> CREATOR = new Creator<UrlBookmark>()
        {
            @Override
            public UrlBookmark createFromParcel(Parcel in)
            {
                return new UrlBookmark(in.readString(), in.readString());
            }

            @Override
            public UrlBookmark[] newArray(int size)
            {
                return new UrlBookmark[size];
            }
        };
    }
}
