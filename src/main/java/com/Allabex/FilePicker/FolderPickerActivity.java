/*
 * Limits the listing to folders that are not hidden and turns on folder mode, so the fragment
 * shows its select item and returns the shown folder's path instead of a file Uri.
 */
package com.Allabex.FilePicker;

import java.io.FileFilter;

/**
 * File picker in folder mode: only folders are listed, and the "select" menu item returns the
 * folder being shown, as an absolute path under FOLDER_KEY.
 */
public abstract class FolderPickerActivity extends FilePickerActivity {

    /**
     * Result extra holding the absolute path of the chosen folder.
     */
    public static final String FOLDER_KEY = "FOLDER_KEY";

    @Override
    public FileFilter setFileFilter() {
        return file -> file.isDirectory() && !file.isHidden();
    }

    @Override
    final boolean isFolderPicker() {
        return true;
    }
}
