/*
 * Carries the values returned by MapStoreInterface.GetMapStoreContent: nine descriptive fields
 * (seven Strings and two ints), followed by an error code and a message. Every field is final and
 * is set once by the eleven-argument constructor, whose parameters follow the field order. The
 * getters return the stored values unchanged, and toString lists all of them in the same order.
 */
package com.Allabex.NativeMapStore.Generated;

public final class ContentResultsRecord {
    
    final String mProductDescription;

    final String mPackageUrl;

    final int mContentId;

    /**
     * The published date is kept as a String, so no date parsing or validation happens here;
     * callers must interpret its format themselves.
     */
    final String mPublishedDate;

    final String mPublisher;

    final String mTitle;

    final String mBundleVersionFamilyId;

    final String mProductVersionFamilyId;

    final int mProductVersionNumber;

    final MapStoreErrorCodeEnum mErrorCode;

    final String mErrorMsg;

    /**
     * Arguments are positional, and several adjacent ones are Strings (title and the two family
     * ids), so swapping two of them still compiles; keep every call site in exactly this parameter
     * order.
     */
    public ContentResultsRecord(
            String pProductDescription,
            String pPackageUrl,
            int pContentId,
            String pPublishedDate,
            String pPublisher,
            String pTitle,
            String pBundleVersionFamilyId,
            String pProductVersionFamilyId,
            int pProductVersionNumber,
            MapStoreErrorCodeEnum pErrorCode,
            String pErrorMsg) {
        this.mProductDescription = pProductDescription;
        this.mPackageUrl = pPackageUrl;
        this.mContentId = pContentId;
        this.mPublishedDate = pPublishedDate;
        this.mPublisher = pPublisher;
        this.mTitle = pTitle;
        this.mBundleVersionFamilyId = pBundleVersionFamilyId;
        this.mProductVersionFamilyId = pProductVersionFamilyId;
        this.mProductVersionNumber = pProductVersionNumber;
        // The error code and message sit alongside the content fields rather than replacing them.
        // Nothing here clears the other fields when the code is not OK, so read getErrorCode
        // before relying on them.
        this.mErrorCode = pErrorCode;
        this.mErrorMsg = pErrorMsg;
    }

    public final String getProductDescription() {
        return mProductDescription;
    }

    public final String getPackageUrl() {
        return mPackageUrl;
    }

    public final int getContentId() {
        return mContentId;
    }

    public final String getPublishedDate() {
        return mPublishedDate;
    }

    public final String getPublisher() {
        return mPublisher;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getBundleVersionFamilyId() {
        return mBundleVersionFamilyId;
    }

    public final String getProductVersionFamilyId() {
        return mProductVersionFamilyId;
    }

    public final int getProductVersionNumber() {
        return mProductVersionNumber;
    }

    public final MapStoreErrorCodeEnum getErrorCode() {
        return mErrorCode;
    }

    public final String getErrorMsg() {
        return mErrorMsg;
    }

    @Override
    public final String toString() {
        // Ints print in decimal, the enum prints its constant name and a null String prints as
        // null, e.g. ...,mContentId=12,...,mErrorCode=OK,mErrorMsg=null}.
        StringBuilder sb = new StringBuilder();
        sb.append("ContentResultsRecord{");
        sb.append("mProductDescription=");
        sb.append(this.mProductDescription);
        sb.append(",");
        sb.append("mPackageUrl=");
        sb.append(this.mPackageUrl);
        sb.append(",");
        sb.append("mContentId=");
        sb.append(this.mContentId);
        sb.append(",");
        sb.append("mPublishedDate=");
        sb.append(this.mPublishedDate);
        sb.append(",");
        sb.append("mPublisher=");
        sb.append(this.mPublisher);
        sb.append(",");
        sb.append("mTitle=");
        sb.append(this.mTitle);
        sb.append(",");
        sb.append("mBundleVersionFamilyId=");
        sb.append(this.mBundleVersionFamilyId);
        sb.append(",");
        sb.append("mProductVersionFamilyId=");
        sb.append(this.mProductVersionFamilyId);
        sb.append(",");
        sb.append("mProductVersionNumber=");
        sb.append(this.mProductVersionNumber);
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
