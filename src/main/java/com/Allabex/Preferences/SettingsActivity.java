/*
 * Hosts the settings screens in one content container, starting with SettingsHomeFragment, and
 * routes results that arrive at the activity back to its fragments. Sub-screens are pushed on the
 * fragment back stack, so Back pops one screen while Up finishes the whole activity. A chosen map
 * folder is saved to default shared preferences and shown in the visible fragment's summary.
 * Permission results are forwarded to fragments looked up by tag.
 */
package com.Allabex.Preferences;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class SettingsActivity extends AllabexMapsActionBarActivity
{
    /**
     * Request code whose result onActivityResult treats as a chosen map folder.
     */
    public static final int GET_MAP_DIRECTORY = 1;

    public SettingsActivity()
    {
        super(R.layout.settings_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the fragments already present, so the home
        // fragment is added only on a fresh start to avoid a duplicate in settings_content.
        if (savedInstanceState == null)
        {
            PreferenceFragment settingsFragment = new SettingsHomeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.settings_content, settingsFragment).commit();
        }
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == GET_MAP_DIRECTORY)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("EXTERNAL_MAP_DIRECTORY", data.getStringExtra("FOLDER_KEY"));
                editor.apply();
                // Whatever fragment currently fills settings_content is cast to PreferenceFragment
                // and asked for the USE_EXTERNAL_MAP_DIRECTORY row; if the shown screen has no
                // such row, the folder is saved but no summary changes.
                PreferenceFragment settingsFragment = (PreferenceFragment) getFragmentManager().findFragmentById(R.id.settings_content);
                Preference preference = settingsFragment.findPreference("USE_EXTERNAL_MAP_DIRECTORY");
                if (preference != null)
                {
                    boolean isUsingExternal = preferences.getBoolean("USE_EXTERNAL_MAP_DIRECTORY", false);
                    String summaryTemplate = getString(R.string.use_external_storage_summary);
                    // The summary names the saved folder only while the external-directory switch
                    // is on; with the switch off it stays the plain summary text even though the
                    // new path was just stored.
                    if (isUsingExternal)
                    {
                        String explicitPath = preferences.getString("EXTERNAL_MAP_DIRECTORY", "");
                        summaryTemplate = String.format(getString(R.string.use_external_storage_summary_template), explicitPath);
                    }
                    preference.setSummary(summaryTemplate);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            fragmentManager.popBackStack();
            return;
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 3 goes to the fragment tagged GeneralSettingsFragment, the tag
        // SettingsHomeFragment gives when opening general settings, and code 4 goes to the one
        // tagged DebugSettingsFragment; empty result arrays are ignored.
        if((requestCode == 3) && grantResults.length > 0)
        {
            GeneralSettingsFragment generalSettingsFragment = (GeneralSettingsFragment) getFragmentManager().findFragmentByTag("GeneralSettingsFragment");
            generalSettingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else if ((requestCode == 4) && grantResults.length > 0)
        {
            DebugSettingsFragment debugSettingsFragment = (DebugSettingsFragment) getFragmentManager().findFragmentByTag("DebugSettingsFragment");
            debugSettingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Sets RESULT_OK as this activity's result for whichever activity started it.
     */
    public void setImportGettingStartedResult()
    {
        setResult(RESULT_OK);
    }
}
