/*
 * Hosts EditDescriptionFragment and passes it the launching intent's extras once the layout
 * exists. The back button is routed to the fragment's result-returning path.
 */
package com.Allabex.Features.EditFeatureUI;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

/**
 * Activity that allows the user to edit the feature description.
 */
public class EditDescriptionActivity extends AllabexMapsActionBarActivity {
    private EditDescriptionFragment fragment;

    public EditDescriptionActivity() {
        super(R.layout.edit_description_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fragment = (EditDescriptionFragment) getSupportFragmentManager().findFragmentById(R.id.edit_description_fragment);
        fragment.setExtras(getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        // Super is not called. returnResult sets RESULT_OK with the typed text and finishes, and
        // does nothing if the activity is already finishing.
        fragment.returnResult();
    }
}
