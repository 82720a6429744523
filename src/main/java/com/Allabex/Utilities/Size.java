/*
 * Immutable width and height pair whose toString gives text such as "640 x 480", with digits
 * formatted for the default locale.
 */
package com.Allabex.Utilities;

import java.util.Locale;

public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%d x %d", width, height);
    }
}
