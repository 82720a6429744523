/*
 * Holds two doubles, x and y, fixed at construction; ProductDetailsResultsRecord uses it for its
 * extents list and its centroid.
 */
package com.Allabex.NativeMapStore.Generated;

public final class PointRecord {
    
    final double mX;

    final double mY;

    public PointRecord(
            double pX,
            double pY) {
        this.mX = pX;
        this.mY = pY;
    }

    public final double getX() {
        return mX;
    }

    public final double getY() {
        return mY;
    }

    @Override
    public final String toString() {
        // Example: new PointRecord(1.5, -2.0) prints as PointRecord{mX=1.5,mY=-2.0}.
        StringBuilder sb = new StringBuilder();
        sb.append("PointRecord{");
        sb.append("mX=");
        sb.append(this.mX);
        sb.append(",");
        sb.append("mY=");
        sb.append(this.mY);
        sb.append("}");
        return sb.toString();
    }

}
