/*
 * Folder picker for the map directory: it turns on write-capable secondary storage and remembers
 * its last visited folder under its own preference name, "LastMapFolderDirectory".
 */
package com.Allabex.Preferences;

import android.os.Bundle;

import com.Allabex.FilePicker.FilePickerFragment;
import com.Allabex.FilePicker.FolderPickerActivity;

public class SelectMapDirectoryActivity extends FolderPickerActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setSecondaryStorageType(FilePickerFragment.ESecondaryStorageType.WRITE);
    }

    @Override
    public final String getLastUsedDirectoryPreferenceName()
    {
        return "LastMapFolderDirectory";
    }
}
