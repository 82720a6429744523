/*
 * Hosts a FilePickerFragment in the file_picker_content container and asks for read access to
 * external storage when it starts; once access is granted, the listing is read again. Subclasses
 * supply the file filter, whether a folder is picked, and the preference key for the last browsed
 * directory. The fragment reads that key when it builds its first listing and writes it back when
 * a choice is returned. The up button ends the picker with RESULT_CANCELED.
 */
package com.Allabex.FilePicker;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.io.FileFilter;

/**
 * Activity that lets the user browse the device storage and pick a file. The chosen file comes
 * back as a file Uri under the list fragment's mUriExtraKey. Subclasses say which files are shown
 * (setFileFilter) and under which preference the last browsed directory is kept.
 */
public abstract class FilePickerActivity extends AllabexMapsActionBarActivity {

    private static final String FILE_PICKER_FRAGMENT_TAG = "FILE_PICKER_FRAGMENT_TAG";
    /**
     * Matches the permission result in onRequestPermissionsResult to this request.
     */
    private static final int REQUEST_READ_STORAGE_PERMISSION_CODE = 8001;

    private FilePickerFragment listFragment = null;

    public FilePickerActivity() {
        super(R.layout.file_picker_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUpEnabled(true);

        FragmentManager fm = getFragmentManager();
        // A recreated activity finds the restored fragment instead of adding a second one.
        listFragment = (FilePickerFragment) fm.findFragmentByTag(FILE_PICKER_FRAGMENT_TAG);
        if (listFragment == null) {
            listFragment = new FilePickerFragment();
            fm.beginTransaction().add(R.id.file_picker_content, listFragment, FILE_PICKER_FRAGMENT_TAG).commit();
        }
        // Set on every creation, including when the fragment was restored, because the flag is a
        // plain field of the fragment and is not saved with it.
        listFragment.setFolderMode(isFolderPicker());

        // Without the permission the list is built first anyway and may be empty. A grant then
        // triggers refresh in onRequestPermissionsResult.
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            acquirePermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_STORAGE_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_STORAGE_PERMISSION_CODE) {
            // Only the first result is checked, since this code requests a single permission. A
            // denial leaves the listing as it is.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && listFragment != null) {
                listFragment.refresh();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the fragment that shows the directory listing.
     */
    public FilePickerFragment getListFragment() {
        return listFragment;
    }

    /**
     * Says whether the secondary storage (an SD card) is offered for reading files or for writing
     * into the chosen folder.
     */
    public void setSecondaryStorageType(FilePickerFragment.ESecondaryStorageType secondaryStorageType) {
        // Must be called after onCreate, because listFragment is null before it and the call would
        // throw.
        listFragment.setSecondaryStorageType(secondaryStorageType);
    }

    /**
     * @return the filter that decides which files and folders are listed. Folders that it accepts
     * can be opened. By default every entry that is not hidden is listed.
     */
    public FileFilter setFileFilter() {
        return file -> !file.isHidden();
    }

    /**
     * @return the shared preference key under which the last browsed directory is kept.
     */
    public abstract String getLastUsedDirectoryPreferenceName();

    /**
     * @return true when the picker chooses a folder rather than a file.
     */
    boolean isFolderPicker() {
        return false;
    }

    final void saveLastUsedDirectory(String path) {
        String preferenceName = getLastUsedDirectoryPreferenceName();
        // Nothing is saved while the key is empty or the path is null.
        if (preferenceName != null && !preferenceName.isEmpty() && path != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putString(preferenceName, path).apply();
        }
    }

    /**
     * @return the directory that was last browsed with this picker, or an empty string when none
     * was saved.
     */
    final String getLastUsedDirectory() {
        String preferenceName = getLastUsedDirectoryPreferenceName();
        // Without a key nothing can have been saved, so an empty string is returned without
        // reading preferences.
        if (preferenceName == null || preferenceName.isEmpty()) {
            return "";
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored path is returned even if that directory no longer exists. The fragment checks
        // that it is still a directory before using it.
        return preferences.getString(preferenceName, "");
    }
}
