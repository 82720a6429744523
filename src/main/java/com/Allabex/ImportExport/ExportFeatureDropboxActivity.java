/*
 * Dropbox folder picker for exporting features; it only overrides the preference key under which
 * the last browsed Dropbox directory is remembered.
 */
package com.Allabex.ImportExport;

import com.Allabex.ImportMap.Dropbox.DropboxFileListActivity;

public class ExportFeatureDropboxActivity extends DropboxFileListActivity {

   public static final String EXPORT_PLACEMARK_LAST_DROPBOX_DIRECTORY_PREFERENCE =
      "ExportPlacemarkLastDropboxDirectory";

    @Override
    public final String getLastUsedDirectoryPreferenceName() {
        return EXPORT_PLACEMARK_LAST_DROPBOX_DIRECTORY_PREFERENCE;
    }
}
