/*
 * Holds four double values set once in the constructor and read back through getters, and toString
 * renders them in declaration order. MapStoreInterface.PerformNearbySearch takes one of these as
 * its area argument.
 */
package com.Allabex.NativeMapStore.Generated;

public final class BoundsRecord {
    
    /**
     * All four fields are final, so they are fixed at construction. The constructor accepts any
     * doubles, including NaN, and does not check whether west is below east or south below north.
     */
    final double mWest;

    final double mSouth;

    final double mEast;

    final double mNorth;

    public BoundsRecord(
            double pWest,
            double pSouth,
            double pEast,
            double pNorth) {
        this.mWest = pWest;
        this.mSouth = pSouth;
        this.mEast = pEast;
        this.mNorth = pNorth;
    }

    public final double getWest() {
        return mWest;
    }

    public final double getSouth() {
        return mSouth;
    }

    public final double getEast() {
        return mEast;
    }

    public final double getNorth() {
        return mNorth;
    }

    @Override
    public final String toString() {
        // Example: new BoundsRecord(1.0, 2.0, 3.0, 4.0) prints as
        // BoundsRecord{mWest=1.0,mSouth=2.0,mEast=3.0,mNorth=4.0}.
        StringBuilder sb = new StringBuilder();
        sb.append("BoundsRecord{");
        sb.append("mWest=");
        sb.append(this.mWest);
        sb.append(",");
        sb.append("mSouth=");
        sb.append(this.mSouth);
        sb.append(",");
        sb.append("mEast=");
        sb.append(this.mEast);
        sb.append(",");
        sb.append("mNorth=");
        sb.append(this.mNorth);
        sb.append("}");
        return sb.toString();
    }

}
