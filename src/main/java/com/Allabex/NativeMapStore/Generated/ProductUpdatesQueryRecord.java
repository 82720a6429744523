/*
 * Pairs a product id with a content id as two final ints set once by the constructor and read
 * through getters. For ids 12 and 7, toString gives
 * "ProductUpdatesQueryRecord{mProductId=12,mContentId=7}".
 */
package com.Allabex.NativeMapStore.Generated;

public final class ProductUpdatesQueryRecord {
    public ProductUpdatesQueryRecord(
                                     int ProductId,
                                     int ContentId
                                     ) {
        this.mProductId = ProductId;
        this.mContentId = ContentId;
    }
    final public int getProductId() { return this.mProductId; }
    final int mProductId;
    final public int getContentId() { return this.mContentId; }
    final int mContentId;
    @Override
    final public String toString() {
        return "ProductUpdatesQueryRecord{" +
               "mProductId=" + this.mProductId +
               ",mContentId=" + this.mContentId +
               "}";
    }

}
