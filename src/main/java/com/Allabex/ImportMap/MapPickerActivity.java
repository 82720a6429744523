/*
 * This picker is set up to choose map files: it sets its title, returns the chosen file under
 * "MapUri" and opens secondary storage for reading. Its filter shows visible folders and the files
 * the import filter accepts, and the last directory used is kept under a key of its own.
 */
package com.Allabex.ImportMap;

import android.os.Bundle;

import com.Allabex.FileImportManager;
import com.Allabex.FilePicker.FilePickerActivity;
import com.Allabex.FilePicker.FilePickerFragment;
import com.Allabex.R;

import java.io.File;
import java.io.FileFilter;

public class MapPickerActivity extends FilePickerActivity {

    public static final String LAST_IMPORT_MAP_DIRECTORY_PREFERENCE = "LastImportMapDirectory";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.import_map_from_sdcard));
        // The key must match ImportMapActivity.MAP_URI, which the GET_MAP_FILE_REQUEST branch
        // reads.
        getListFragment().mUriExtraKey = "MapUri";

        setSecondaryStorageType(FilePickerFragment.ESecondaryStorageType.READ);
    }

    @Override
    public final FileFilter setFileFilter() {
        return new FileImportManager.ImportedFileFilter(FileImportManager.ImportedFileFilter.FileFilterType.eFromFileSystem) {
            @Override
            public boolean accept(File file) {

                // Visible folders are always accepted so the user can browse, while hidden folders
                // and all files fall through to the import filter.
                if (file.isDirectory() && !file.isHidden()) {
                    return true;
                }

                return super.accept(file);
            }
        };
    }

    @Override
    public final String getLastUsedDirectoryPreferenceName() {
        return LAST_IMPORT_MAP_DIRECTORY_PREFERENCE;
    }
}
