/*
 * Hosts TrackStatisticsSettingsFragment in settings_content. Both onCreate and onBackPressed use
 * the framework getFragmentManager, not the support one, so the back stack checked on back is the
 * one the sub-screen is pushed onto. Back pops one sub-screen at a time and finishes the activity
 * only when the stack is empty. The action-bar up button finishes at once.
 */
package com.Allabex.Preferences;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

/**
 * Shows the track statistics settings on their own, as opened from the track statistics screen.
 * The moving threshold sub-screen replaces them in settings_content and goes on the back stack.
 */
public class TrackStatisticsSettingsActivity extends AllabexMapsActionBarActivity
{
    public TrackStatisticsSettingsActivity()
    {
        super(R.layout.settings_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same title is shown whichever settings screen is on top.
        setTitle(R.string.settings);

        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar can return null when the theme supplies no action bar, so the up
        // button is only enabled when one exists.
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null)
        {
            // The fragment is added without addToBackStack. It is the base screen, so a back stack
            // count of zero means it is the only thing shown.
            getFragmentManager().beginTransaction().add(R.id.settings_content, new TrackStatisticsSettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar home button closes the whole activity, even with a sub-screen shown.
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
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getFragmentManager();
        // Back first pops the sub-screen. The activity finishes only from the statistics settings.
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            fragmentManager.popBackStack();
            return;
        }
        // Calls finish directly instead of super.onBackPressed, so back never goes through the
        // default handling.
        finish();
    }
}
