/*
 * Carries one product's update status as fourteen values. Ten describe the current item: ids,
 * availability, publish and purchase flags, removal reason, bundle flag, family id and version
 * number. Four describe the latest item: a purchase flag, a product id and two price strings. The
 * constructor stores each argument unchanged in a final field, each getter returns one field, and
 * toString lists all fourteen in constructor order. Nothing here is computed from the two groups,
 * so callers compare Current and Latest values themselves.
 */
package com.Allabex.NativeMapStore.Generated;

public final class ProductUpdateInfo {
    /**
     * Arguments are positional and neighbouring parameters often share a type. For example, the
     * four booleans from CurrentIsLatestAvailable to CurrentIsPurchased sit side by side, so
     * swapping two at a call site still compiles but silently stores the wrong flags.
     */
    public ProductUpdateInfo(
                             int CurrentProductId,
                             int CurrentContentId,
                             boolean CurrentIsLatestAvailable,
                             boolean CurrentIsDownloadable,
                             boolean CurrentIsPublished,
                             boolean CurrentIsPurchased,
                             String CurrentRemoveReason,
                             boolean CurrentIsBundle,
                             String CurrentFamilyId,
                             int CurrentVersionNumber,
                             boolean LatestIsPurchased,
                             int LatestProductId,
                             String LatestPriceFull,
                             String LatestPriceUser
                             ) {
        this.mCurrentProductId = CurrentProductId;
        this.mCurrentContentId = CurrentContentId;
        this.mCurrentIsLatestAvailable = CurrentIsLatestAvailable;
        this.mCurrentIsDownloadable = CurrentIsDownloadable;
        this.mCurrentIsPublished = CurrentIsPublished;
        this.mCurrentIsPurchased = CurrentIsPurchased;
        // The removal reason is a plain String with no check, so it may be null or empty whatever
        // the flags hold.
        this.mCurrentRemoveReason = CurrentRemoveReason;
        this.mCurrentIsBundle = CurrentIsBundle;
        this.mCurrentFamilyId = CurrentFamilyId;
        this.mCurrentVersionNumber = CurrentVersionNumber;
        // Latest values are stored without reference to the Current ones. For example,
        // CurrentIsLatestAvailable may be true while LatestProductId differs from
        // CurrentProductId, because the constructor compares nothing.
        this.mLatestIsPurchased = LatestIsPurchased;
        this.mLatestProductId = LatestProductId;
        // Both prices are kept as text rather than numbers, so whatever formatting they carry
        // passes unchanged to the getters and toString.
        this.mLatestPriceFull = LatestPriceFull;
        this.mLatestPriceUser = LatestPriceUser;
    }
    final public int getCurrentProductId() { return this.mCurrentProductId; }
    final int mCurrentProductId;
    final public int getCurrentContentId() { return this.mCurrentContentId; }
    final int mCurrentContentId;
    final public boolean getCurrentIsLatestAvailable() { return this.mCurrentIsLatestAvailable; }
    final boolean mCurrentIsLatestAvailable;
    final public boolean getCurrentIsDownloadable() { return this.mCurrentIsDownloadable; }
    final boolean mCurrentIsDownloadable;
    final public boolean getCurrentIsPublished() { return this.mCurrentIsPublished; }
    final boolean mCurrentIsPublished;
    final public boolean getCurrentIsPurchased() { return this.mCurrentIsPurchased; }
    final boolean mCurrentIsPurchased;
    final public String getCurrentRemoveReason() { return this.mCurrentRemoveReason; }
    final String mCurrentRemoveReason;
    final public boolean getCurrentIsBundle() { return this.mCurrentIsBundle; }
    final boolean mCurrentIsBundle;
    final public String getCurrentFamilyId() { return this.mCurrentFamilyId; }
    final String mCurrentFamilyId;
    final public int getCurrentVersionNumber() { return this.mCurrentVersionNumber; }
    final int mCurrentVersionNumber;
    final public boolean getLatestIsPurchased() { return this.mLatestIsPurchased; }
    final boolean mLatestIsPurchased;
    final public int getLatestProductId() { return this.mLatestProductId; }
    final int mLatestProductId;
    final public String getLatestPriceFull() { return this.mLatestPriceFull; }
    final String mLatestPriceFull;
    final public String getLatestPriceUser() { return this.mLatestPriceUser; }
    final String mLatestPriceUser;
    /**
     * Printed order follows the constructor. A new field needs a parameter, an assignment, a
     * getter and an entry here to keep the text complete.
     */
    @Override
    final public String toString() {
        return "ProductUpdateInfo{" +
               "mCurrentProductId=" + this.mCurrentProductId +
               ",mCurrentContentId=" + this.mCurrentContentId +
               ",mCurrentIsLatestAvailable=" + this.mCurrentIsLatestAvailable +
               ",mCurrentIsDownloadable=" + this.mCurrentIsDownloadable +
               ",mCurrentIsPublished=" + this.mCurrentIsPublished +
               ",mCurrentIsPurchased=" + this.mCurrentIsPurchased +
               ",mCurrentRemoveReason=" + this.mCurrentRemoveReason +
               ",mCurrentIsBundle=" + this.mCurrentIsBundle +
               ",mCurrentFamilyId=" + this.mCurrentFamilyId +
               ",mCurrentVersionNumber=" + this.mCurrentVersionNumber +
               ",mLatestIsPurchased=" + this.mLatestIsPurchased +
               ",mLatestProductId=" + this.mLatestProductId +
               ",mLatestPriceFull=" + this.mLatestPriceFull +
               ",mLatestPriceUser=" + this.mLatestPriceUser +
               "}";
    }

}
