/*
 * Describes one entry of the user map results: two thumbnail URLs, a URL, a sku, a free flag, a
 * description, a product id, a title and a version number. The constructor copies all nine
 * arguments into final fields without validation. Each getter returns one field, and toString
 * prints them in constructor order.
 */
package com.Allabex.NativeMapStore.Generated;

public final class UserMapItemRecord {
    /**
     * ThumbUrl, Sku and Url are consecutive String parameters, as are SmallThumbUrl and Title. A
     * swapped argument therefore compiles and lands in the wrong field.
     */
    public UserMapItemRecord(
                             String ThumbUrl,
                             String Sku,
                             String Url,
                             boolean IsFree,
                             String ProductDescription,
                             int ProductId,
                             String SmallThumbUrl,
                             String Title,
                             int VersionNumber
                             ) {
        this.mThumbUrl = ThumbUrl;
        this.mSku = Sku;
        this.mUrl = Url;
        this.mIsFree = IsFree;
        this.mProductDescription = ProductDescription;
        this.mProductId = ProductId;
        this.mSmallThumbUrl = SmallThumbUrl;
        this.mTitle = Title;
        this.mVersionNumber = VersionNumber;
    }
    final public String getThumbUrl() { return this.mThumbUrl; }
    final String mThumbUrl;
    final public String getSku() { return this.mSku; }
    final String mSku;
    final public String getUrl() { return this.mUrl; }
    final String mUrl;
    final public boolean getIsFree() { return this.mIsFree; }
    final boolean mIsFree;
    final public String getProductDescription() { return this.mProductDescription; }
    final String mProductDescription;
    final public int getProductId() { return this.mProductId; }
    final int mProductId;
    final public String getSmallThumbUrl() { return this.mSmallThumbUrl; }
    final String mSmallThumbUrl;
    final public String getTitle() { return this.mTitle; }
    final String mTitle;
    /**
     * VersionNumber is an int taken as given, so zero or negative values pass through unchanged.
     */
    final public int getVersionNumber() { return this.mVersionNumber; }
    final int mVersionNumber;
    @Override
    final public String toString() {
        // Null String fields print as null. For example, a record built with a null ThumbUrl
        // prints starting "UserMapItemRecord{mThumbUrl=null,mSku=".
        return "UserMapItemRecord{" +
               "mThumbUrl=" + this.mThumbUrl +
               ",mSku=" + this.mSku +
               ",mUrl=" + this.mUrl +
               ",mIsFree=" + this.mIsFree +
               ",mProductDescription=" + this.mProductDescription +
               ",mProductId=" + this.mProductId +
               ",mSmallThumbUrl=" + this.mSmallThumbUrl +
               ",mTitle=" + this.mTitle +
               ",mVersionNumber=" + this.mVersionNumber +
               "}";
    }

}
