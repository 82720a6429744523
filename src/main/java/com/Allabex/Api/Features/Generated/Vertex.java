/*
 * Immutable geographic position holding double longitude and latitude, a float altitude and a 3D
 * flag.
 */
package com.Allabex.Api.Features.Generated;

public final class Vertex {

    /*package*/ final double mLongitude;
    
    /*package*/ final double mLatitude;
    
    /*package*/ final float mAltitude;
    
    /*package*/ final boolean mIs3d;

    /**
     * Longitude comes before latitude, so new Vertex(13.4, 52.5, 34f, true) sets longitude to
     * 13.4; no argument is range-checked.
     */
    public Vertex(
            double Longitude,
            double Latitude,
            float Altitude,
            boolean Is3d) {
        this.mLongitude = Longitude;
        this.mLatitude = Latitude;
        // The altitude is stored even when Is3d is false, because the flag neither clears nor
        // gates it.
        this.mAltitude = Altitude;
        this.mIs3d = Is3d;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final float getAltitude() {
        return mAltitude;
    }

    public final boolean getIs3d() {
        return mIs3d;
    }

    /**
     * The example above prints as
     * Vertex{mLongitude=13.4,mLatitude=52.5,mAltitude=34.0,mIs3d=true}.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Vertex");
        sb.append("{mLongitude=").append(mLongitude);
        sb.append(",mLatitude=").append(mLatitude);
        sb.append(",mAltitude=").append(mAltitude);
        sb.append(",mIs3d=").append(mIs3d);
        sb.append('}');
        
        return sb.toString();
    }
}
