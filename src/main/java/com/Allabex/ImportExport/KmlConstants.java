/*
 * Lowercase file-name suffixes the import picker matches against lowercased names.
 */
package com.Allabex.ImportExport;

public class KmlConstants {
    public static final String KML_FILE_EXTENSION = ".kml";
    public static final String KMZ_FILE_EXTENSION = ".kmz";
    public static final String SHP_FILE_ZIP_EXTENSION = ".zip";
}
