/*
 * Wraps a list of ProductUpdateInfo entries with an error code and message, all stored unchanged
 * by the constructor and returned by getters.
 */
package com.Allabex.NativeMapStore.Generated;

import java.util.ArrayList;

public final class ProductUpdatesResultRecord {
    public ProductUpdatesResultRecord(
                                      ArrayList<ProductUpdateInfo> ProductUpdateInfos,
                                      MapStoreErrorCodeEnum ErrorCode,
                                      String ErrorMsg
                                      ) {
        // The list reference is kept as passed, and getProductUpdateInfos returns that same
        // object. Adding to or clearing it through the caller's reference or the getter changes
        // what this record holds, even though the field is final.
        this.mProductUpdateInfos = ProductUpdateInfos;
        this.mErrorCode = ErrorCode;
        this.mErrorMsg = ErrorMsg;
    }
    final public ArrayList<ProductUpdateInfo> getProductUpdateInfos() { return this.mProductUpdateInfos; }
    final ArrayList<ProductUpdateInfo> mProductUpdateInfos;
    final public MapStoreErrorCodeEnum getErrorCode() { return this.mErrorCode; }
    final MapStoreErrorCodeEnum mErrorCode;
    final public String getErrorMsg() { return this.mErrorMsg; }
    final String mErrorMsg;
    @Override
    final public String toString() {
        // ArrayList's toString brackets the elements and calls each one's toString, so two entries
        // print as "[ProductUpdateInfo{...}, ProductUpdateInfo{...}]". A null list prints as null.
        return "ProductUpdatesResultRecord{" +
               "mProductUpdateInfos=" + this.mProductUpdateInfos +
               ",mErrorCode=" + this.mErrorCode +
               ",mErrorMsg=" + this.mErrorMsg +
               "}";
    }

}
