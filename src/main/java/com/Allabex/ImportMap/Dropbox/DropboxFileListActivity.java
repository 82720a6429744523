package com.Allabex.ImportMap.Dropbox;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.Allabex.R;

/**
 * The main activity that hosts the fragment for displaying Dropbox files and folders.
 */

public abstract class DropboxFileListActivity extends DropboxActivity {

    //The key to use for shared preferences and saving the last place a file was chosen from (depending on filter type)
    protected String preferenceName = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Enable the home button
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getFragmentManager();
        // Looking the fragment up by tag keeps a recreated activity from adding a second copy over
        // the restored one.
        DropboxFileListFragment fragment = (DropboxFileListFragment)fm.findFragmentByTag("DROPBOX_FRAGMENT_TAG");
        if(fragment == null)
        {
            fragment = new DropboxFileListFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.drobox_activity_content, fragment, "DROPBOX_FRAGMENT_TAG");
            // The commit runs later. By the time the fragment reaches onViewCreated and reads the
            // last used directory, preferenceName below has already been set.
            ft.commitAllowingStateLoss();
        }

        preferenceName = getLastUsedDirectoryPreferenceName();
    }

    //Saves directory chosen by the user including correct subfolder.
    final void saveLastUsedDirectory(String path)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Nothing is saved while the key is empty or the path is null.
        if (!preferenceName.isEmpty() && path != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(preferenceName,path);
            editor.apply();
        }
    }

    //Returns the directory that was previously chosen by the user for browsing files to import
    final String getLastUsedDirectory()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty string means the root, which is also the result when nothing was saved.
        return preferences.getString(preferenceName, "");
    }

    //Gets the shared preference name to use for saving the last used preference folder in Dropbox
    protected abstract String getLastUsedDirectoryPreferenceName();

}
