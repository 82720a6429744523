/*
 * File picker used for importing from local storage, filtered to the file types the current import
 * mode accepts. onCreate reads the schema-only and symbols-only flags sent by
 * ImportFeatureFragment and titles the screen by mode. setFileFilter then uses those fields when
 * FilePickerActivity asks which entries to list.
 */
package com.Allabex.ImportExport;

import android.os.Bundle;

import com.Allabex.FilePicker.FilePickerActivity;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.R;
import com.Allabex.UI.FileFilters;

import java.io.FileFilter;
import java.util.Locale;

public class KmlFilePicker extends FilePickerActivity {

    /**
     * Intent extra keys set by ImportFeatureFragment when launching this picker; both default to
     * false when absent.
     */
    public static final String SCHEMA_ONLY = "SCHEMA_ONLY";
    public static final String SYMBOLS_ONLY = "SYMBOLS_ONLY";

    private boolean schemaOnly;
    private boolean symbolsOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        schemaOnly = getIntent().getBooleanExtra(SCHEMA_ONLY, false);
        symbolsOnly = getIntent().getBooleanExtra(SYMBOLS_ONLY, false);

        // The title depends only on symbols mode; schema-only mode keeps the data-import title.
        if (symbolsOnly) {
            setTitle(getString(R.string.import_symbols_set_from_sdcard));
        } else {
            setTitle(getString(R.string.import_features_from_sdcard));
        }
    }

    @Override
    public final FileFilter setFileFilter() {
        // Hidden entries are never shown; visible directories always are, so the user can
        // navigate.
        return file -> {
            if (file.isHidden()) {
                return false;
            }

            if (file.isDirectory()) {
                return true;
            } else {
                boolean shouldIncludeFile = false;

                // check if it's a kml or kmz file
                String filename = file.getName().toLowerCase(Locale.ENGLISH);
                String[] extensions = {KmlConstants.KML_FILE_EXTENSION, KmlConstants.KMZ_FILE_EXTENSION};
                for (String extension : extensions) {
                    if (filename.endsWith(extension)) {
                        shouldIncludeFile = true;
                        break;
                    }
                }
                // It's not a kml or a kmz
                if (!shouldIncludeFile) {
                    // check if it's a shapefile zip that the license allows
                    if (!schemaOnly) {
                        filename = file.getName().toLowerCase(Locale.ENGLISH);
                        extensions = new String[]{KmlConstants.SHP_FILE_ZIP_EXTENSION};
                        for (String extension : extensions) {
                            if (filename.endsWith(extension)) {
                                shouldIncludeFile = LicensingManager.canUseShapeFiles();
                                break;
                            }
                        }
                    }
                    // check if symbols file if the user only wants to import symbols
                    if (!shouldIncludeFile) {
                        // Symbol set files are added only in symbols mode, after the KML and zip
                        // checks have failed.
                        if (symbolsOnly) {
                            String symbolsFilename = file.getName();
                            String extension = symbolsFilename.toLowerCase(Locale.US);
                            shouldIncludeFile = extension.endsWith(FileFilters.SYMBOLS_FILE_EXTENSION);
                        }
                    }
                }

                return shouldIncludeFile;
            }
        };
    }

    @Override
    public final String getLastUsedDirectoryPreferenceName() {
        // Key under which the base picker remembers the last directory browsed for imports.
        return "LastImportPlacemarkDirectory";
    }
}
