/*
 * Points the Dropbox file list at a preference key of its own for remembering the last directory
 * used.
 */
package com.Allabex.ImportMap;

import com.Allabex.ImportMap.Dropbox.DropboxFileListActivity;

public class ImportMapDropboxActivity extends DropboxFileListActivity {

    public static final String IMPORT_MAP_LAST_DROPBOX_DIRECTORY_PREFERENCE = "ImportMapLastDropboxDirectory";

    @Override
    public final String getLastUsedDirectoryPreferenceName() {
        return IMPORT_MAP_LAST_DROPBOX_DIRECTORY_PREFERENCE;
    }
}
