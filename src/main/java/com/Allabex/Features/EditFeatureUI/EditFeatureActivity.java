/*
 * Hosts EditFeatureFragment, which holds the editing logic. The activity forwards to it the
 * launching intent's extras, the back button, results of activities started for a result and
 * permission request results.
 */
package com.Allabex.Features.EditFeatureUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

/**
 * Custom activity that hosts the fragment for editing a feature.
 */
public class EditFeatureActivity extends AllabexMapsActionBarActivity {
    EditFeatureFragment fragment = null;

    public EditFeatureActivity() {
        super(R.layout.edit_feature_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fragment = (EditFeatureFragment) getSupportFragmentManager().findFragmentById(R.id.edit_feature_fragment);
        fragment.setExtras(getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        // The activity's own back handling is not called, so whether and how the screen closes is
        // left to the fragment.
        fragment.onBackPressed();
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        fragment.onActivityResult(request, response, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed on only once onCreate has looked up the fragment.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
