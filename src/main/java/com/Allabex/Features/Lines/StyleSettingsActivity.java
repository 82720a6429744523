/*
 * Hosts a StyleSettingsFragment in line_settings_content under the tag LINE_SETTINGS_TAG. onCreate
 * first looks up the fragment by that tag, so after re-creation the restored instance is reused
 * instead of a second one being added. On Back, the fragment's backPressed runs before the
 * activity's default back handling.
 */
package com.Allabex.Features.Lines;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class StyleSettingsActivity extends AllabexMapsActionBarActivity {

  StyleSettingsFragment settingsFragment = null;

  public StyleSettingsActivity() {
    super(R.layout.line_settings_activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    FragmentManager fragmentManager = getFragmentManager();
    settingsFragment = (StyleSettingsFragment)fragmentManager.findFragmentByTag("LINE_SETTINGS_TAG");
    if (settingsFragment == null) {
      settingsFragment = new StyleSettingsFragment();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(R.id.line_settings_content, settingsFragment, "LINE_SETTINGS_TAG");
      // The commit proceeds even if the activity state has already been saved, at the cost of the
      // transaction possibly being lost.
      transaction.commitAllowingStateLoss();
    }
  }

  @Override
  public void onBackPressed() {
    settingsFragment.backPressed();
    super.onBackPressed();
  }



}
