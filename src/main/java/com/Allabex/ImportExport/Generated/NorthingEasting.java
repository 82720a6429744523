/*
 * Carries the result of a coordinate conversion: northing and easting as doubles plus a success
 * flag, set once in the constructor and returned by GetNorthingEasting.convert.
 */
package com.Allabex.ImportExport.Generated;

/**
 * A northing easting pair produced by a coordinate conversion,
 * with a flag telling whether the conversion succeeded.
 */
public final class NorthingEasting {

    @Override
    public String toString() {
        return "NorthingEasting{" +
            "mNorthing=" + mNorthing +
            "," + "mEasting=" + mEasting +
            "," + "mSuccess=" + mSuccess +
        "}";
    }

    final double mNorthing;
    final double mEasting;
    /**
     * The coordinates are stored whatever this flag says, so a result with mSuccess false still
     * carries whatever numbers the converter passed, e.g. 0.0 and 0.0.
     */
    final boolean mSuccess;

    public NorthingEasting(
        double pNorthing,
        double pEasting,
        boolean pSuccess
    ) {
        this.mNorthing = pNorthing;
        this.mEasting = pEasting;
        this.mSuccess = pSuccess;
    }

    public final double getNorthing() {
        return mNorthing;
    }
    public final double getEasting() {
        return mEasting;
    }
    public final boolean getSuccess() {
        return mSuccess;
    }

}
