/*
 * Ten result codes, returned directly by several MapStoreInterface methods and stored in the
 * error-code field of its result records.
 */
package com.Allabex.NativeMapStore.Generated;

public enum MapStoreErrorCodeEnum {
    
    OK,
    UNKNOWNERROR,
    COULDNTCONNECTTOMAPSTORE,
    AUTHENTICATIONERROR,
    SERVERNOTFOUND,
    INTERNALSERVERERROR,
    PAYMENTREQUIRED,
    UNAUTHORIZED,
    ACCOUNTNOTACTIVE,
    TOOMANYDEVICES;

}
