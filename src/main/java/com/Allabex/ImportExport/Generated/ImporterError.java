package com.Allabex.ImportExport.Generated;

/**
 * Only None marks a clean import; StartImport returns one of these values.
 */
public enum
 ImporterError {
    /** The import operation completed without errors */
    None,
    /** Could not open the original feature file */
    CouldNotOpenFile,
    /** There were no features to create in the database */
    NoDataFound,
    /** No coordinate system in input based on settings */
    NoCoordinateSystemFound,
    /** The import operation removed Pro icons during import */
    ProIconsRemoved,
}
