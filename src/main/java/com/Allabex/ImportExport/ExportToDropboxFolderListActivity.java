/*
 * Dropbox folder picker for exports; it differs from its base only in the preference key that
 * remembers the last folder.
 */
package com.Allabex.ImportExport;

import com.Allabex.ImportMap.Dropbox.DropboxFileListActivity;

public class ExportToDropboxFolderListActivity extends DropboxFileListActivity
{
    public final static String EXPORT_PLACEMARK_LAST_DROPBOX_DIRECTORY_PREFERENCE = "ExportPlacemarkLastDropboxDirectory";

    @Override
    public final String getLastUsedDirectoryPreferenceName()
    {
        return EXPORT_PLACEMARK_LAST_DROPBOX_DIRECTORY_PREFERENCE;
    }
}
