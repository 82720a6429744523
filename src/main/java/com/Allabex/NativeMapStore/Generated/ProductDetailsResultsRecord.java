/*
 * Carries the result of MapStoreInterface.GetProductDetails: twenty-five descriptive values
 * followed by an error code and a message, twenty-seven fields in all. The constructor takes one
 * parameter per field, in declaration order, and assigns each one directly. The getters return the
 * stored values, and toString prints every field in that same order. Two fields are ArrayLists and
 * one is a PointRecord, so part of the record's content lives in those shared objects.
 */
package com.Allabex.NativeMapStore.Generated;

import java.util.ArrayList;

public final class ProductDetailsResultsRecord {
    
    final String mLanguage;

    final String mThumbUrl;

    final String mPublishedDate;

    final String mPublisher;

    /**
     * The constructor stores the caller's ArrayList itself, so later edits to that list show up in
     * this record.
     */
    final ArrayList<String> mPreviewUrls;

    /**
     * The only long field in the record, so it can hold values beyond the int range, such as
     * 3000000000, which would overflow an int.
     */
    final long mSize;

    final String mUploadDate;

    final String mProductDescription;

    /**
     * The product id is an int, while mLatestAvailableProductId below is a String, so comparing
     * the two needs a conversion.
     */
    final int mProductId;

    final String mSmallThumbUrl;

    final String mTitle;

    final int mContentCount;

    /**
     * The extents are a list of PointRecord values and the centroid is a single PointRecord.
     * Nothing here checks that the centroid lies within the extents or that the list is non-empty.
     */
    final ArrayList<PointRecord> mExtents;

    final PointRecord mCentroid;

    final int mProductVersionNumber;

    /**
     * Purchasable, downloadable and the bundle flag below are independent booleans; no combination
     * of them is rejected.
     */
    final boolean mIsPurchasable;

    final boolean mIsDownloadable;

    /**
     * The two SKU strings are kept side by side; nothing here derives one from the other.
     */
    final String mFullSku;

    final String mUserSku;

    /**
     * The remove reason and comment are plain Strings, and nothing ties them to the purchasable or
     * downloadable flags.
     */
    final String mRemoveReason;

    final String mRemoveComment;

    final String mWhatsNew;

    final String mVersionFamilyId;

    final boolean mIsBundle;

    final String mLatestAvailableProductId;

    /**
     * As in the other result records, the error code does not clear the data fields, so check it
     * before trusting them.
     */
    final MapStoreErrorCodeEnum mErrorCode;

    final String mErrorMsg;

    /**
     * Takes twenty-seven positional parameters, many of them adjacent Strings; a swap compiles
     * silently, so every call site must match this order exactly.
     */
    public ProductDetailsResultsRecord(
            String pLanguage,
            String pThumbUrl,
            String pPublishedDate,
            String pPublisher,
            ArrayList<String> pPreviewUrls,
            long pSize,
            String pUploadDate,
            String pProductDescription,
            int pProductId,
            String pSmallThumbUrl,
            String pTitle,
            int pContentCount,
            ArrayList<PointRecord> pExtents,
            PointRecord pCentroid,
            int pProductVersionNumber,
            boolean pIsPurchasable,
            boolean pIsDownloadable,
            String pFullSku,
            String pUserSku,
            String pRemoveReason,
            String pRemoveComment,
            String pWhatsNew,
            String pVersionFamilyId,
            boolean pIsBundle,
            String pLatestAvailableProductId,
            MapStoreErrorCodeEnum pErrorCode,
            String pErrorMsg) {
        this.mLanguage = pLanguage;
        this.mThumbUrl = pThumbUrl;
        this.mPublishedDate = pPublishedDate;
        this.mPublisher = pPublisher;
        // Both lists and the centroid are stored by reference, not copied.
        this.mPreviewUrls = pPreviewUrls;
        this.mSize = pSize;
        this.mUploadDate = pUploadDate;
        this.mProductDescription = pProductDescription;
        this.mProductId = pProductId;
        this.mSmallThumbUrl = pSmallThumbUrl;
        this.mTitle = pTitle;
        this.mContentCount = pContentCount;
        this.mExtents = pExtents;
        this.mCentroid = pCentroid;
        this.mProductVersionNumber = pProductVersionNumber;
        this.mIsPurchasable = pIsPurchasable;
        this.mIsDownloadable = pIsDownloadable;
        this.mFullSku = pFullSku;
        this.mUserSku = pUserSku;
        this.mRemoveReason = pRemoveReason;
        this.mRemoveComment = pRemoveComment;
        this.mWhatsNew = pWhatsNew;
        this.mVersionFamilyId = pVersionFamilyId;
        this.mIsBundle = pIsBundle;
        this.mLatestAvailableProductId = pLatestAvailableProductId;
        this.mErrorCode = pErrorCode;
        this.mErrorMsg = pErrorMsg;
    }

    public final String getLanguage() {
        return mLanguage;
    }

    public final String getThumbUrl() {
        return mThumbUrl;
    }

    public final String getPublishedDate() {
        return mPublishedDate;
    }

    public final String getPublisher() {
        return mPublisher;
    }

    /**
     * Returns the stored list itself, so a caller can change the record's contents through it;
     * final fixes only the reference.
     */
    public final ArrayList<String> getPreviewUrls() {
        return mPreviewUrls;
    }

    public final long getSize() {
        return mSize;
    }

    public final String getUploadDate() {
        return mUploadDate;
    }

    public final String getProductDescription() {
        return mProductDescription;
    }

    public final int getProductId() {
        return mProductId;
    }

    public final String getSmallThumbUrl() {
        return mSmallThumbUrl;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final int getContentCount() {
        return mContentCount;
    }

    /**
     * Same sharing as getPreviewUrls: edits to the returned list change this record's extents.
     */
    public final ArrayList<PointRecord> getExtents() {
        return mExtents;
    }

    /**
     * Returns the shared PointRecord, whose own fields are final, so it cannot be altered through
     * this getter.
     */
    public final PointRecord getCentroid() {
        return mCentroid;
    }

    public final int getProductVersionNumber() {
        return mProductVersionNumber;
    }

    /**
     * Boolean getters here use the get prefix rather than is, e.g. getIsPurchasable and
     * getIsBundle.
     */
    public final boolean getIsPurchasable() {
        return mIsPurchasable;
    }

    public final boolean getIsDownloadable() {
        return mIsDownloadable;
    }

    public final String getFullSku() {
        return mFullSku;
    }

    public final String getUserSku() {
        return mUserSku;
    }

    public final String getRemoveReason() {
        return mRemoveReason;
    }

    public final String getRemoveComment() {
        return mRemoveComment;
    }

    public final String getWhatsNew() {
        return mWhatsNew;
    }

    public final String getVersionFamilyId() {
        return mVersionFamilyId;
    }

    public final boolean getIsBundle() {
        return mIsBundle;
    }

    public final String getLatestAvailableProductId() {
        return mLatestAvailableProductId;
    }

    public final MapStoreErrorCodeEnum getErrorCode() {
        return mErrorCode;
    }

    public final String getErrorMsg() {
        return mErrorMsg;
    }

    @Override
    public final String toString() {
        // The lists print through ArrayList.toString, so mExtents shows as
        // [PointRecord{mX=..,mY=..}, ...], and mCentroid uses PointRecord.toString; a null list or
        // centroid prints as null.
        StringBuilder sb = new StringBuilder();
        sb.append("ProductDetailsResultsRecord{");
        sb.append("mLanguage=");
        sb.append(this.mLanguage);
        sb.append(",");
        sb.append("mThumbUrl=");
        sb.append(this.mThumbUrl);
        sb.append(",");
        sb.append("mPublishedDate=");
        sb.append(this.mPublishedDate);
        sb.append(",");
        sb.append("mPublisher=");
        sb.append(this.mPublisher);
        sb.append(",");
        sb.append("mPreviewUrls=");
        sb.append(this.mPreviewUrls);
        sb.append(",");
        sb.append("mSize=");
        // The size appends as a decimal long, e.g. mSize=3000000000.
        sb.append(this.mSize);
        sb.append(",");
        sb.append("mUploadDate=");
        sb.append(this.mUploadDate);
        sb.append(",");
        sb.append("mProductDescription=");
        sb.append(this.mProductDescription);
        sb.append(",");
        sb.append("mProductId=");
        sb.append(this.mProductId);
        sb.append(",");
        sb.append("mSmallThumbUrl=");
        sb.append(this.mSmallThumbUrl);
        sb.append(",");
        sb.append("mTitle=");
        sb.append(this.mTitle);
        sb.append(",");
        sb.append("mContentCount=");
        sb.append(this.mContentCount);
        sb.append(",");
        sb.append("mExtents=");
        sb.append(this.mExtents);
        sb.append(",");
        sb.append("mCentroid=");
        sb.append(this.mCentroid);
        sb.append(",");
        sb.append("mProductVersionNumber=");
        sb.append(this.mProductVersionNumber);
        sb.append(",");
        sb.append("mIsPurchasable=");
        sb.append(this.mIsPurchasable);
        sb.append(",");
        sb.append("mIsDownloadable=");
        sb.append(this.mIsDownloadable);
        sb.append(",");
        sb.append("mFullSku=");
        sb.append(this.mFullSku);
        sb.append(",");
        sb.append("mUserSku=");
        sb.append(this.mUserSku);
        sb.append(",");
        sb.append("mRemoveReason=");
        sb.append(this.mRemoveReason);
        sb.append(",");
        sb.append("mRemoveComment=");
        sb.append(this.mRemoveComment);
        sb.append(",");
        sb.append("mWhatsNew=");
        sb.append(this.mWhatsNew);
        sb.append(",");
        sb.append("mVersionFamilyId=");
        sb.append(this.mVersionFamilyId);
        sb.append(",");
        sb.append("mIsBundle=");
        sb.append(this.mIsBundle);
        sb.append(",");
        sb.append("mLatestAvailableProductId=");
        sb.append(this.mLatestAvailableProductId);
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
