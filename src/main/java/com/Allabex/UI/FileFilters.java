/*
 * Builds FileFilter classes on one private base: each public subclass only passes its list of
 * extensions to ExtensionFileFilter, whose accept decides for each File. The filters hold no other
 * state, so one instance can serve any number of listings.
 */
package com.Allabex.UI;

import com.Allabex.ImportExport.KmlConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File filters for the files that can be imported as features, schemas and symbol sets. Each
 * accepts folders, so that they can be browsed, and the files whose name ends in one of its
 * extensions, in any case. Hidden files are never accepted.
 */
public class FileFilters {

    /**
     * The extension of a symbol set file, with its dot.
     */
    public static final String SYMBOLS_FILE_EXTENSION = ".allabexsymbols";

    private static class ExtensionFileFilter implements FileFilter {
        private final List<String> extensions;

        ExtensionFileFilter(String... extensions) {
            // Wraps the varargs array as a fixed-size list.
            this.extensions = Arrays.asList(extensions);
        }

        @Override
        public boolean accept(File file) {
            // Checked first, so hidden folders are refused too and can't be browsed.
            if (file.isHidden()) {
                return false;
            }
            if (file.isDirectory()) {
                return true;
            }
            // Only the name is lower-cased, with a fixed locale so that the device language can't
            // change the letters. The extensions are compared as given, so a match needs them in
            // lower case.
            String fileName = file.getName().toLowerCase(Locale.ENGLISH);
            for (String extension : extensions) {
                if (fileName.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Files whose features can be imported: KML, KMZ and zipped shapefiles.
     */
    public static class SupportedDataImportFiles extends ExtensionFileFilter {
        public SupportedDataImportFiles() {
            super(KmlConstants.KML_FILE_EXTENSION, KmlConstants.KMZ_FILE_EXTENSION, KmlConstants.SHP_FILE_ZIP_EXTENSION);
        }
    }

    /**
     * Files whose schema can be imported: KML and KMZ.
     */
    public static class KmlSchemaFileFilter extends ExtensionFileFilter {
        public KmlSchemaFileFilter() {
            super(KmlConstants.KML_FILE_EXTENSION, KmlConstants.KMZ_FILE_EXTENSION);
        }
    }

    /**
     * Files that can be imported as a symbol set: KML, KMZ and symbol set files.
     */
    public static class symbolFileFilters extends ExtensionFileFilter {
        public symbolFileFilters() {
            // SYMBOLS_FILE_EXTENSION is lower case, so names ending in it in any letter case pass.
            super(KmlConstants.KML_FILE_EXTENSION, KmlConstants.KMZ_FILE_EXTENSION, SYMBOLS_FILE_EXTENSION);
        }
    }
}
