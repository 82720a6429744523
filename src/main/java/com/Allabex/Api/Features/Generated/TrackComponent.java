/*
 * Immutable track geometry made of a length, a size count and a list of TrackPath objects,
 * matching the type used by BinaryGeometry's track methods.
 */
package com.Allabex.Api.Features.Generated;

public final class TrackComponent {

    /*package*/ final double mLineLength;
    
    /*package*/ final int mSize;
    
    /*package*/ final java.util.ArrayList<TrackPath> mPaths;

    public TrackComponent(
            double LineLength,
            int Size,
            java.util.ArrayList<TrackPath> Paths) {
        this.mLineLength = LineLength;
        // The size is stored as given, and it is neither computed from mPaths nor checked against
        // it, so the two values can differ.
        this.mSize = Size;
        this.mPaths = Paths;
    }

    public final double getLineLength() {
        return mLineLength;
    }

    public final int getSize() {
        return mSize;
    }

    /**
     * Returns the live list, so changes made through it are seen by every holder of this object.
     */
    public final java.util.ArrayList<TrackPath> getPaths() {
        return mPaths;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TrackComponent");
        sb.append("{mLineLength=").append(mLineLength);
        sb.append(",mSize=").append(mSize);
        sb.append(",mPaths=").append(mPaths);
        sb.append('}');
        
        return sb.toString();
    }
}
