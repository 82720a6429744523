/*
 * Holds export options fixed in the constructor: two boolean flags, a spatial reference string, a
 * pixel count and a temporary directory path, read back through getters and passed to
 * DExporter.start.
 */
package com.Allabex.ImportExport.Generated;

/**
 * A set of settings for the Exporter.
 */
public final class ExporterSettings {

    @Override
    public String toString() {
        // Concatenation prints null for a null spatial reference or temp directory.
        return "ExporterSettings{" +
            "mSchemaOnly=" + mSchemaOnly +
            "," + "mSymbolOnly=" + mSymbolOnly +
            "," + "mSpatialReference=" + mSpatialReference +
            "," + "mPixelCount=" + mPixelCount +
            "," + "mTempDir=" + mTempDir +
        "}";
    }

    final boolean mSchemaOnly;
    final boolean mSymbolOnly;
    final String mSpatialReference;
    /**
     * A long, so counts above Integer.MAX_VALUE fit; the constructor stores any value, zero or
     * negative included, unchecked.
     */
    final long mPixelCount;
    final String mTempDir;

    /**
     * All arguments are positional and the first two are both boolean, so their order alone
     * decides which flag is set: schema-only first, symbol-only second.
     */
    public ExporterSettings(
        boolean pSchemaOnly,
        boolean pSymbolOnly,
        String pSpatialReference,
        long pPixelCount,
        String pTempDir
    ) {
        this.mSchemaOnly = pSchemaOnly;
        this.mSymbolOnly = pSymbolOnly;
        this.mSpatialReference = pSpatialReference;
        this.mPixelCount = pPixelCount;
        this.mTempDir = pTempDir;
    }

    public final boolean getSchemaOnly() {
        return mSchemaOnly;
    }
    public final boolean getSymbolOnly() {
        return mSymbolOnly;
    }
    public final String getSpatialReference() {
        return mSpatialReference;
    }
    public final long getPixelCount() {
        return mPixelCount;
    }
    public final String getTempDir() {
        return mTempDir;
    }

}
