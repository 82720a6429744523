/*
 * Reuses the Dropbox file list for feature import, differing only in the preference name under
 * which the last used folder is remembered.
 */
package com.Allabex.ImportExport;

import com.Allabex.ImportMap.Dropbox.DropboxFileListActivity;

public class ImportFeatureDropboxActivity extends DropboxFileListActivity {
    public static final String IMPORT_PLACEMARK_LAST_DROPBOX_DIRECTORY_PREFERENCE = "ImportPlacemarkLastDropboxDirectory";

    @Override
    public final String getLastUsedDirectoryPreferenceName() {
        return IMPORT_PLACEMARK_LAST_DROPBOX_DIRECTORY_PREFERENCE;
    }


}
