package com.Allabex.Licensing.Generated;

/**
 * The response from one of the server operations in Licensing.
 * 
 * This will contain an error and/or error message that the server responded with.
 */
public final class LicensingServerResponse {
    /**
     * Both fields are final and set only here, so a response never changes after it is built.
     */
    public LicensingServerResponse(
            String errorMessage,
            LicensingError error) {
        mErrorMessage = errorMessage;
        mError = error;
    }

    public final String getErrorMessage() {
        return mErrorMessage;
    }

    public final LicensingError getError() {
        return mError;
    }

    @Override
    public final String toString() {
        return "LicensingServerResponse{" +
                "mErrorMessage=" + mErrorMessage +
                ",mError=" + mError +
        "}";
    }

    final String mErrorMessage;

    final LicensingError mError;
}
