/*
 * Holds a sign-up outcome as a success flag and a SignUpErrorEnum code, both fixed at construction
 * and exposed through getters and toString.
 */
package com.Allabex.NativeMapStore.Generated;

public final class SignUpResultsRecord {
    public SignUpResultsRecord(
                               boolean Success,
                               SignUpErrorEnum ErrorCode
                               ) {
        // The two values are stored independently, and nothing checks that they agree. For
        // example, (true, ERROR_INTERNAL) is kept exactly as given.
        this.mSuccess = Success;
        this.mErrorCode = ErrorCode;
    }
    final public boolean getSuccess() { return this.mSuccess; }
    final boolean mSuccess;
    final public SignUpErrorEnum getErrorCode() { return this.mErrorCode; }
    final SignUpErrorEnum mErrorCode;
    @Override
    final public String toString() {
        return "SignUpResultsRecord{" +
               "mSuccess=" + this.mSuccess +
               ",mErrorCode=" + this.mErrorCode +
               "}";
    }

}
