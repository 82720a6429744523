/*
 * Describes one search hit: a list of PointRecord values, a separate centroid PointRecord, and the
 * product's description, id, sku, small thumbnail URL, title and a contents count. Every value is
 * assigned once by the constructor without checks and exposed through a getter. toString prints
 * them in constructor order.
 */
package com.Allabex.NativeMapStore.Generated;

import java.util.ArrayList;

public final class SearchItemRecord {
    public SearchItemRecord(
                            ArrayList<PointRecord> Points,
                            PointRecord Centroid,
                            String ProductDescription,
                            int ProductId,
                            String Sku,
                            String SmallThumbUrl,
                            String Title,
                            int ContentsCount
                            ) {
        // The points list is stored by reference, so later changes made through the caller's list
        // or through getPoints show up in this record. The centroid is a separate argument and is
        // not derived from the points here.
        this.mPoints = Points;
        this.mCentroid = Centroid;
        this.mProductDescription = ProductDescription;
        this.mProductId = ProductId;
        this.mSku = Sku;
        this.mSmallThumbUrl = SmallThumbUrl;
        this.mTitle = Title;
        this.mContentsCount = ContentsCount;
    }
    final public ArrayList<PointRecord> getPoints() { return this.mPoints; }
    final ArrayList<PointRecord> mPoints;
    final public PointRecord getCentroid() { return this.mCentroid; }
    final PointRecord mCentroid;
    final public String getProductDescription() { return this.mProductDescription; }
    final String mProductDescription;
    final public int getProductId() { return this.mProductId; }
    final int mProductId;
    final public String getSku() { return this.mSku; }
    final String mSku;
    final public String getSmallThumbUrl() { return this.mSmallThumbUrl; }
    final String mSmallThumbUrl;
    final public String getTitle() { return this.mTitle; }
    final String mTitle;
    /**
     * ContentsCount is taken as given rather than counted from anything in this record. It can be
     * zero or negative, and it has no tie to getPoints().size().
     */
    final public int getContentsCount() { return this.mContentsCount; }
    final int mContentsCount;
    @Override
    final public String toString() {
        return "SearchItemRecord{" +
               "mPoints=" + this.mPoints +
               ",mCentroid=" + this.mCentroid +
               ",mProductDescription=" + this.mProductDescription +
               ",mProductId=" + this.mProductId +
               ",mSku=" + this.mSku +
               ",mSmallThumbUrl=" + this.mSmallThumbUrl +
               ",mTitle=" + this.mTitle +
               ",mContentsCount=" + this.mContentsCount +
               "}";
    }

}
