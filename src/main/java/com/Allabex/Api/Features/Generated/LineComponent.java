/*
 * Immutable line geometry made of a length, a size count and a list of VertexPath objects,
 * matching the type used by BinaryGeometry's line methods.
 */
package com.Allabex.Api.Features.Generated;

public final class LineComponent {

    /*package*/ final double mLineLength;
    
    /*package*/ final int mSize;
    
    /*package*/ final java.util.ArrayList<VertexPath> mPaths;

    public LineComponent(
            double LineLength,
            int Size,
            java.util.ArrayList<VertexPath> Paths) {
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
    public final java.util.ArrayList<VertexPath> getPaths() {
        return mPaths;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LineComponent");
        sb.append("{mLineLength=").append(mLineLength);
        sb.append(",mSize=").append(mSize);
        sb.append(",mPaths=").append(mPaths);
        sb.append('}');
        
        return sb.toString();
    }
}
