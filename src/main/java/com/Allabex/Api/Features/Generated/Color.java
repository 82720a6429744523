/*
 * Immutable RGBA colour held as four int components, used by Feature for its stroke and fill
 * colours.
 */
package com.Allabex.Api.Features.Generated;

public final class Color {

    /*package*/ final int mRed;
    
    /*package*/ final int mGreen;
    
    /*package*/ final int mBlue;
    
    /*package*/ final int mAlpha;

    /**
     * Stores each component as given with no range check, so values outside 0 to 255 or negative
     * values are kept as they are.
     */
    public Color(
            int Red,
            int Green,
            int Blue,
            int Alpha) {
        this.mRed = Red;
        this.mGreen = Green;
        this.mBlue = Blue;
        this.mAlpha = Alpha;
    }

    public final int getRed() {
        return mRed;
    }

    public final int getGreen() {
        return mGreen;
    }

    public final int getBlue() {
        return mBlue;
    }

    public final int getAlpha() {
        return mAlpha;
    }

    /**
     * For example, new Color(255, 0, 0, 128) prints as
     * Color{mRed=255,mGreen=0,mBlue=0,mAlpha=128}.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Color");
        sb.append("{mRed=").append(mRed);
        sb.append(",mGreen=").append(mGreen);
        sb.append(",mBlue=").append(mBlue);
        sb.append(",mAlpha=").append(mAlpha);
        sb.append('}');
        
        return sb.toString();
    }
}
