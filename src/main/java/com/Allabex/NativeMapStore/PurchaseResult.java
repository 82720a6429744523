/*
 * Holds the outcome of a purchase: a result code fixed at construction and, for a successful
 * download, the ProductDownloadResultsRecord. The single-code constructor leaves the record null,
 * and the record constructor pairs it with PURCHASE_OK. The convenience getters read through
 * resultsRecord, so they need a non-null record.
 */
package com.Allabex.NativeMapStore;

import com.Allabex.NativeMapStore.Generated.ProductDownloadResultsRecord;

public class PurchaseResult {

    final public ResultCode resultCode;

    /** This can be null for a result code that isn't PURCHASE_OK */
    public ProductDownloadResultsRecord resultsRecord;

    /** Full constructor */
    public PurchaseResult(ResultCode resultCode, ProductDownloadResultsRecord resultsRecord) {
        this.resultCode = resultCode;
        this.resultsRecord = resultsRecord;
    }

    /** Constructor for non-OK result codes */
    public PurchaseResult(ResultCode resultCode) {
        this(resultCode, null);
    }

    /** Constructor for an OK download */
    public PurchaseResult(ProductDownloadResultsRecord downloadResult) {
        this(ResultCode.PURCHASE_OK, downloadResult);
    }

    /**
     * Check to see if this was a bundle product.
     */
    public boolean isBundle() {
        // resultsRecord is dereferenced directly, so this and the getters below throw
        // NullPointerException on a result built without a record.
        return resultsRecord.getIsBundle();
    }

    /**
     * Convenience getter for the family ID
     */
    public String getFamilyId() {
        return resultsRecord.getVersionFamilyId();
    }

    /**
     * Convenience getter for the version number
     */
    public int getVersionNumber() {
        return resultsRecord.getVersionNumber();
    }

    /**
     * Purchase result codes
     */
    public enum ResultCode {
        /**
         * PurchaseManagerBase itself creates only PURCHASE_INTERNAL_ERROR and
         * PURCHASE_USER_CANCELED; any other code comes from completePurchaseFromPurchaseData
         * implementations.
         */
        PURCHASE_OK,
        PURCHASE_INTERNAL_ERROR,
        PURCHASE_AUTHENTICATION_ERROR,
        PURCHASE_ACCOUNT_NOT_ACTIVE,
        PURCHASE_NEED_PAYMENT,
        PURCHASE_NETWORK_ERROR,
        PURCHASE_SERVER_ERROR,
        PURCHASE_IN_PROGRESS,
        PURCHASE_USER_CANCELED
    }
}
