/*
 * Holds one store map product as a list row and passes it between components as a Parcelable.
 * writeToParcel and the private Parcel constructor must keep the same field order: strings and
 * product id, the thumbnail, the centroid behind a marker int, the boundary as a point count
 * followed by x,y pairs, then contents count and version. Changing one side alone shifts every
 * later read.
 */
package com.Allabex.NativeMapStore;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.Allabex.NativeMapStore.Generated.PointRecord;

import java.util.ArrayList;

public class MapItem implements Parcelable, ListItem
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(productId);
        dest.writeString(thumbUrl);
        if(thumb != null)
            dest.writeParcelable(thumb, 0);
        else
            dest.writeValue(null);
        dest.writeString(sku);
        dest.writeString(price);

        // The int before the centroid says how many doubles follow: 2 for an x,y pair, 0 for none.
        if (centroid != null)
        {
            dest.writeInt(2);
            dest.writeDouble(centroid.getX());
            dest.writeDouble(centroid.getY());
        }
        else
        {
            dest.writeInt(0);
        }

        // A three-point boundary writes 3 followed by six doubles, x then y for each point.
        if (boundary != null)
        {
            dest.writeInt(boundary.size());
            for (PointRecord pt : boundary)
            {
                dest.writeDouble(pt.getX());
                dest.writeDouble(pt.getY());
            }
        }
        else
        {
            dest.writeInt(0);
        }

        // versionNumber is written after contentsCount and read back in the same order.
        dest.writeInt(contentsCount);
        dest.writeInt(versionNumber);
    }

    /**
     * Lets Android rebuild MapItem objects and arrays from a parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<MapItem> CREATOR
            = new Parcelable.Creator<MapItem>() {
        @Override
        public MapItem createFromParcel(Parcel in) {
            return new MapItem(in);
        }

        @Override
        public MapItem[] newArray(int size) {
            return new MapItem[size];
        }
    };

    private MapItem(Parcel in){
        title = in.readString();
        description = in.readString();
        productId = in.readInt();
        thumbUrl = in.readString();
        thumb = (Bitmap)(in.readParcelable(Bitmap.class.getClassLoader()));
        sku = in.readString();
        price = in.readString();

        // Any marker other than 2 means no centroid, and nothing more is read for it.
        int coordinateType = in.readInt();
        if (coordinateType == 2)
        {
            this.centroid = new PointRecord(in.readDouble(), in.readDouble());
        }
        else
        {
            this.centroid = null;
        }

        int boundarySize = in.readInt();
        // An empty list was written as 0, so both a null and an empty boundary come back as null.
        if (boundarySize > 0)
        {
            this.boundary = new ArrayList<PointRecord>();
            for (int i = 0; i < boundarySize; i++)
            {
                this.boundary.add(new PointRecord(in.readDouble(), in.readDouble()));
            }
        }
        else
        {
            this.boundary = null;
        }

        this.contentsCount = in.readInt();
        this.versionNumber = in.readInt();
    }


    /**
     * Price and thumbnail are left null here; they are filled in later through setPrice and
     * setThumb.
     */
    public MapItem(String title,
                   String description,
                   int productId,
                   String sku,
                   String thumbUrl,
                   PointRecord centroid,
                   ArrayList<PointRecord> boundary,
                   int contentsCount,
                   int versionNumber)
    {
        this.title = title;
        this.description = description;
        this.productId = productId;
        this.thumbUrl = thumbUrl;
        this.sku = sku;
        this.centroid = centroid;
        this.boundary = boundary;
        this.contentsCount = contentsCount;
        this.versionNumber = versionNumber;
    }

    public void setThumb(Bitmap newThumb)
    {
        thumb = newThumb;
    }
    public void setPrice(String newPrice) { price = newPrice; }

    public String getDescription() {
        return description;
    }
    private String description;

    public String getTitle() {
        return title;
    }
    private String title;

    public int getProductId() { return productId; }
    private int productId;

    public String getThumbUrl() {
        return thumbUrl;
    }
    private String thumbUrl;

    public Bitmap getThumb() {
        return thumb;
    }
    private Bitmap thumb;

    public String getSku() {
        return sku;
    }
    private String sku;

    public String getPrice() { return price; }
    private String price = null;

    public PointRecord getCentroid() { return  centroid; }
    private PointRecord centroid = null;
    public ArrayList<PointRecord> getBoundary() { return boundary; }
    private ArrayList<PointRecord> boundary = null;
    private int contentsCount = 0;
    public int getContentsCount() { return  contentsCount; }
    private int versionNumber = 0;
    public int getVersionNumber()
    {
        return versionNumber;
    }

    @Override
    public int getViewType() {
        return MAP_STORE_MAP_ITEM_VIEW_TYPE;
    }
}
