package com.Allabex.Licensing.Generated;

/**
* The error of a licensing server operation.
*/
public enum LicensingError {
    /** No error */
    NONE,
    /**
     * Carried by LicensingServerResponse. NONE is the only value meaning no error.
     */
    SERVER_ERROR,
    LICENSE_REMOVED,
    COULD_NOT_CONNECT_TO_SERVER,
    UNKNOWN;
}
