/*
 * Ordered list of TrackPoint samples forming one path inside a TrackComponent; the list is kept
 * and returned by reference.
 */
package com.Allabex.Api.Features.Generated;

public final class TrackPath {

    /*package*/ final java.util.ArrayList<TrackPoint> mVertices;

    public TrackPath(
            java.util.ArrayList<TrackPoint> Vertices) {
        this.mVertices = Vertices;
    }

    public final java.util.ArrayList<TrackPoint> getVertices() {
        return mVertices;
    }

    /**
     * Prints each TrackPoint through its own toString, inside brackets.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TrackPath");
        sb.append("{mVertices=").append(mVertices);
        sb.append('}');
        
        return sb.toString();
    }
}
