/*
 * Holds the outcome of one product download as seven values: a contents string, a payment flag, a
 * family id, a bundle flag, a version number, and an error code with its message. The constructor
 * copies each argument into a final field without checks, so nulls and any int are kept as given.
 * Each getter returns one field, and toString prints all seven in constructor order.
 */
package com.Allabex.NativeMapStore.Generated;

public final class ProductDownloadResultsRecord {
    public ProductDownloadResultsRecord(
                                        String AllabexMapsFileContents,
                                        boolean PaymentRequired,
                                        String VersionFamilyId,
                                        boolean IsBundle,
                                        int VersionNumber,
                                        MapStoreErrorCodeEnum ErrorCode,
                                        String ErrorMsg
                                        ) {
        this.mAllabexMapsFileContents = AllabexMapsFileContents;
        this.mPaymentRequired = PaymentRequired;
        this.mVersionFamilyId = VersionFamilyId;
        this.mIsBundle = IsBundle;
        this.mVersionNumber = VersionNumber;
        this.mErrorCode = ErrorCode;
        this.mErrorMsg = ErrorMsg;
    }
    final public String getAllabexMapsFileContents() { return this.mAllabexMapsFileContents; }
    /**
     * These fields have no access modifier, so other classes in this package can read them
     * directly as well as through the getters. Being final, they cannot be reassigned after
     * construction.
     */
    final String mAllabexMapsFileContents;
    final public boolean getPaymentRequired() { return this.mPaymentRequired; }
    final boolean mPaymentRequired;
    final public String getVersionFamilyId() { return this.mVersionFamilyId; }
    final String mVersionFamilyId;
    final public boolean getIsBundle() { return this.mIsBundle; }
    final boolean mIsBundle;
    final public int getVersionNumber() { return this.mVersionNumber; }
    final int mVersionNumber;
    final public MapStoreErrorCodeEnum getErrorCode() { return this.mErrorCode; }
    final MapStoreErrorCodeEnum mErrorCode;
    final public String getErrorMsg() { return this.mErrorMsg; }
    final String mErrorMsg;
    @Override
    final public String toString() {
        // String concatenation turns a null field into the text null, so a record with no message
        // prints ",mErrorMsg=null" instead of throwing.
        return "ProductDownloadResultsRecord{" +
               "mAllabexMapsFileContents=" + this.mAllabexMapsFileContents +
               ",mPaymentRequired=" + this.mPaymentRequired +
               ",mVersionFamilyId=" + this.mVersionFamilyId +
               ",mIsBundle=" + this.mIsBundle +
               ",mVersionNumber=" + this.mVersionNumber +
               ",mErrorCode=" + this.mErrorCode +
               ",mErrorMsg=" + this.mErrorMsg +
               "}";
    }

}
