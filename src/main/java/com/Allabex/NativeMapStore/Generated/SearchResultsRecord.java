/*
 * Bundles a list of SearchItemRecord results with an error code and message, each fixed by the
 * constructor and returned by a getter.
 */
package com.Allabex.NativeMapStore.Generated;

import java.util.ArrayList;

public final class SearchResultsRecord {
    public SearchResultsRecord(
                               ArrayList<SearchItemRecord> Results,
                               MapStoreErrorCodeEnum ErrorCode,
                               String ErrorMsg
                               ) {
        // The results list is not copied, so the record and the caller share one ArrayList. A null
        // list is also accepted, and getResults then returns null.
        this.mResults = Results;
        this.mErrorCode = ErrorCode;
        this.mErrorMsg = ErrorMsg;
    }
    final public ArrayList<SearchItemRecord> getResults() { return this.mResults; }
    final ArrayList<SearchItemRecord> mResults;
    final public MapStoreErrorCodeEnum getErrorCode() { return this.mErrorCode; }
    final MapStoreErrorCodeEnum mErrorCode;
    final public String getErrorMsg() { return this.mErrorMsg; }
    final String mErrorMsg;
    @Override
    final public String toString() {
        // Each element's toString runs inside the list's, so one hit prints as
        // "[SearchItemRecord{mPoints=[...],...}]" nested within this record's text.
        return "SearchResultsRecord{" +
               "mResults=" + this.mResults +
               ",mErrorCode=" + this.mErrorCode +
               ",mErrorMsg=" + this.mErrorMsg +
               "}";
    }

}
