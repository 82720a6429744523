/*
 * Collects UserMapItemRecord entries with an error code and message, each set once by the
 * constructor and read back through a getter.
 */
package com.Allabex.NativeMapStore.Generated;

import java.util.ArrayList;

public final class UserMapResultsRecord {
    public UserMapResultsRecord(
                                ArrayList<UserMapItemRecord> Results,
                                MapStoreErrorCodeEnum ErrorCode,
                                String ErrorMsg
                                ) {
        // The list is held by reference, not copied, so the caller and getResults share one
        // ArrayList. Edits through either show up in the record and in toString.
        this.mResults = Results;
        this.mErrorCode = ErrorCode;
        this.mErrorMsg = ErrorMsg;
    }
    final public ArrayList<UserMapItemRecord> getResults() { return this.mResults; }
    final ArrayList<UserMapItemRecord> mResults;
    final public MapStoreErrorCodeEnum getErrorCode() { return this.mErrorCode; }
    final MapStoreErrorCodeEnum mErrorCode;
    final public String getErrorMsg() { return this.mErrorMsg; }
    final String mErrorMsg;
    @Override
    final public String toString() {
        // An empty list prints as "UserMapResultsRecord{mResults=[],...}", while a null list
        // prints mResults=null.
        return "UserMapResultsRecord{" +
               "mResults=" + this.mResults +
               ",mErrorCode=" + this.mErrorCode +
               ",mErrorMsg=" + this.mErrorMsg +
               "}";
    }

}
