/*
 * Hosts the feature-selection fragment with an up arrow in the action bar, which both onCreate
 * overloads enable when an action bar exists. The persistable-bundle overload is called by the
 * platform only for activities that persist across reboots. On back, the fragment in
 * selectFeatureFragment is notified through onBack first, and the default back handling then runs.
 */
package com.Allabex.Features.SelectFeatureUI;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public final class SelectFeatureActivity extends AllabexMapsActionBarActivity {


    public SelectFeatureActivity() {
        super(R.layout.select_feature_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.selectFeatureFragment);

        // The instanceof test covers both a missing fragment and a fragment of another type, so
        // onBack is only called on a SelectFeatureFragment.
        SelectFeatureFragment selectFeatureFragment = f1 instanceof SelectFeatureFragment ? (SelectFeatureFragment) f1 : null;
        if(selectFeatureFragment != null)
        {
            selectFeatureFragment.onBack();
        }

        // Default handling runs even after the fragment's onBack, so the fragment cannot cancel
        // the back press.
        super.onBackPressed();
    }
}
