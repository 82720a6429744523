/*
 * Bundles a list of CategoryItemRecord entries with an error code and a message, and is the return
 * type of MapStoreInterface.GetCategories. All three values are fixed by the constructor and
 * returned unchanged by the getters.
 */
package com.Allabex.NativeMapStore.Generated;

import java.util.ArrayList;

public final class CategoryResultsRecord {
    
    final ArrayList<CategoryItemRecord> mResults;

    final MapStoreErrorCodeEnum mErrorCode;

    final String mErrorMsg;

    public CategoryResultsRecord(
            ArrayList<CategoryItemRecord> pResults,
            MapStoreErrorCodeEnum pErrorCode,
            String pErrorMsg) {
        // The list reference is stored as given, not copied, so later changes the caller makes to
        // that ArrayList show through getResults and toString.
        this.mResults = pResults;
        this.mErrorCode = pErrorCode;
        this.mErrorMsg = pErrorMsg;
    }

    public final ArrayList<CategoryItemRecord> getResults() {
        return mResults;
    }

    public final MapStoreErrorCodeEnum getErrorCode() {
        return mErrorCode;
    }

    public final String getErrorMsg() {
        return mErrorMsg;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CategoryResultsRecord{");
        sb.append("mResults=");
        // The list prints via ArrayList.toString, which calls each item's toString, e.g.
        // [CategoryItemRecord{mId=3,mTitle=A}].
        sb.append(this.mResults);
        sb.append(",");
        sb.append("mErrorCode=");
        sb.append(this.mErrorCode);
        sb.append(",");
        sb.append("mErrorMsg=");
        sb.append(this.mErrorMsg);
        sb.append("}");
        return sb.toString();
    }

}
