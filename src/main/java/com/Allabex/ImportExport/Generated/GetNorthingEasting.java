package com.Allabex.ImportExport.Generated;

/**
 * A coordinate converter used in the export process.
 */
public abstract class GetNorthingEasting {
    /** Converts a latitude and longitude to a northing easting pair. */
    public abstract NorthingEasting convert(double latitude, double longitude);
}
