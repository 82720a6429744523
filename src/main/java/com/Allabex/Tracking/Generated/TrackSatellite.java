/*
 * Immutable record of one satellite seen for a fix: identifier, whether it was used in the fix,
 * constellation name, azimuth and elevation, carrier frequency and carrier-to-noise ratio. Lists
 * of these travel with track points into TrackPointFilter.addTrackPoint and the TrackPointLogging
 * add methods.
 */
package com.Allabex.Tracking.Generated;

/**
 *  Information about a single satellite
 */
public final class TrackSatellite {

    final double mSatelliteId;

    final boolean mUsedInFix;

    /**
     * This is the only reference field, and the constructor does not check it, so it may be null,
     * in which case toString prints "null".
     */
    final String mConstellationType;

    /**
     * Azimuth here and elevation below are taken as degrees, with no range check applied.
     */
    final double mAzimuthDegress;

    final double mCarrierFrequency;

    final double mCarrierToNoise;

    final double mElevationDegress;

    /**
     * Values are stored exactly as given, and the parameter order matches the field order that
     * toString also follows.
     */
    public TrackSatellite(
            double satelliteId,
            boolean usedInFix,
            String constellationType,
            double azimuthDegress,
            double carrierFrequency,
            double carrierToNoise,
            double elevationDegress) {
        this.mSatelliteId = satelliteId;
        this.mUsedInFix = usedInFix;
        this.mConstellationType = constellationType;
        this.mAzimuthDegress = azimuthDegress;
        this.mCarrierFrequency = carrierFrequency;
        this.mCarrierToNoise = carrierToNoise;
        this.mElevationDegress = elevationDegress;
    }

    public final double getSatelliteId() {
        return mSatelliteId;
    }

    public final boolean getUsedInFix() {
        return mUsedInFix;
    }

    public final String getConstellationType() {
        return mConstellationType;
    }

    public final double getAzimuthDegress() {
        return mAzimuthDegress;
    }

    public final double getCarrierFrequency() {
        return mCarrierFrequency;
    }

    public final double getCarrierToNoise() {
        return mCarrierToNoise;
    }

    public final double getElevationDegress() {
        return mElevationDegress;
    }

    @Override
    public final String toString() {
        return "TrackSatellite{" +
                "mSatelliteId=" + mSatelliteId + "," +
                "mUsedInFix=" + mUsedInFix + "," +
                "mConstellationType=" + mConstellationType + "," +
                "mAzimuthDegress=" + mAzimuthDegress + "," +
                "mCarrierFrequency=" + mCarrierFrequency + "," +
                "mCarrierToNoise=" + mCarrierToNoise + "," +
                "mElevationDegress=" + mElevationDegress +
                "}";
    }
}
