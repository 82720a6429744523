/*
 * Holds four boolean import options fixed in the constructor and read through getters;
 * DImporter.create receives an instance.
 */
package com.Allabex.ImportExport.Generated;

/**
 * A set of settings for the Importer.
 */
public final class ImporterSettings {

    @Override
    public String toString() {
        // Lists all four flags by field name, e.g. mSchemaOnly=true,mAllowShapeFiles=false.
        return "ImporterSettings{" +
            "mSchemaOnly=" + mSchemaOnly +
            "," + "mAllowShapeFiles=" + mAllowShapeFiles +
            "," + "mSymbolsOnly=" + mSymbolsOnly +
            "," + "mCanImportProIcons=" + mCanImportProIcons +
        "}";
    }

    final boolean mSchemaOnly;
    final boolean mAllowShapeFiles;
    final boolean mSymbolsOnly;
    final boolean mCanImportProIcons;

    /**
     * Every argument is boolean and positional, so order alone decides the field: schema-only,
     * shape files allowed, symbols-only, Pro icons allowed.
     */
    public ImporterSettings(
        boolean pSchemaOnly,
        boolean pAllowShapeFiles,
        boolean pSymbolsOnly,
        boolean pCanImportProIcons
    ) {
        this.mSchemaOnly = pSchemaOnly;
        this.mAllowShapeFiles = pAllowShapeFiles;
        this.mSymbolsOnly = pSymbolsOnly;
        this.mCanImportProIcons = pCanImportProIcons;
    }

    public final boolean getSchemaOnly() {
        return mSchemaOnly;
    }
    public final boolean getAllowShapeFiles() {
        return mAllowShapeFiles;
    }
    public final boolean getSymbolsOnly() {
        return mSymbolsOnly;
    }
    public final boolean getCanImportProIcons() {
        return mCanImportProIcons;
    }

}
