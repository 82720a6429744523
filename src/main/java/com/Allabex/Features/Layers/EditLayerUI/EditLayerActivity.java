/*
 * Hosts the layer editing fragment declared in its layout, hands it the starting intent's extras,
 * and returns a result when the user leaves. The action bar up button and the back key both go
 * through onBackPressed. That method saves the layer name and reports whether all features
 * changed.
 */
package com.Allabex.Features.Layers.EditLayerUI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class EditLayerActivity extends AllabexMapsActionBarActivity
{
    public static final String PLACEMARK_FOLDER_ID_LIST = "PLACEMARK_FOLDER_ID_LIST";
    /**
     * Result extra key holding the fragment's featuresUpdated flag.
     */
    public static final String CHANGED_ALL_FEATURES = "CHANGED_ALL_FEATURES";

    EditLayerFragment layerFragment = null;

    public EditLayerActivity()
    {
        super(R.layout.edit_attribute_schema_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.edit_attribute_schema_activity_title);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layerFragment = (EditLayerFragment) getSupportFragmentManager().findFragmentById(R.id.edit_layer_fragment);
        // This later call replaces the mode set above, so the keyboard stays hidden when the
        // screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // getExtras returns null when the caller passed no extras, and the fragment receives that
        // value as given.
        layerFragment.setExtras(getIntent().getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Save the layer name and tell the caller whether all features were changed.

        layerFragment.saveLayerName();

        // The result is always RESULT_OK, and the flag is read only after the layer name has been
        // saved.
        Intent intent = new Intent();
        intent.putExtra(CHANGED_ALL_FEATURES, layerFragment.featuresUpdated);
        setResult(RESULT_OK, intent);
        finish();
    }
}
