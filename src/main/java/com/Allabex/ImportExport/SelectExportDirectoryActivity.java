package com.Allabex.ImportExport;

import android.os.Bundle;

import com.Allabex.FilePicker.FilePickerFragment;
import com.Allabex.FilePicker.FolderPickerActivity;

/**
 * Activity that displays a file picker in folder mode to select directories
 */
public class SelectExportDirectoryActivity extends FolderPickerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Indicate that the user needs to write to the selected directory in order to indicate
        // whether the secondary storage option should be enabled
        setSecondaryStorageType(FilePickerFragment.ESecondaryStorageType.WRITE);

    }


    @Override
    public final String getLastUsedDirectoryPreferenceName(){
        // Preference key that stores the last folder chosen for export; renaming it drops the
        // folder already remembered.
        return  "LastExportFeatureFolderDirectory";
    }

}
