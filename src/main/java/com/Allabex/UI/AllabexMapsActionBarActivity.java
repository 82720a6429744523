package com.Allabex.UI;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.Allabex.R;

/**
 * A class for managing activities in Allabex Maps. This class is an extension
 * of the AllabexMapsBaseActivity. This class is used for generating activities
 * with a action bar feature.
 */
public abstract class AllabexMapsActionBarActivity extends AllabexMapsPermissionActivity {

    /**
     * Used both to request the permission and to match the result in onRequestPermissionsResult;
     * subclasses need other codes for their own requests.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE = 8000;

    protected int layoutResId = 0;
    protected int toolbarId = R.id.toolbar;
    /**
     * -1 means no window feature; only values of zero or more are requested in onCreate.
     */
    protected int featureId = -1; // No feature unless user specifies one

    public AllabexMapsActionBarActivity(int layoutResourceId, int featureId, int toolbarId) {
        this.layoutResId = layoutResourceId;
        this.toolbarId = toolbarId;
        this.featureId = featureId;
    }

    public AllabexMapsActionBarActivity(int layoutResourceId) {
        this(layoutResourceId, -1, R.id.toolbar);
    }

    public AllabexMapsActionBarActivity(int layoutResourceId, int featureId) {
        this(layoutResourceId, featureId, R.id.toolbar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request the window feature, if one was given.

         if( featureId >= 0) {
             supportRequestWindowFeature(featureId);
         }

        // This only runs when assertions are enabled; otherwise a zero layoutResId goes straight
        // on to setContentView.
        assert(layoutResId != 0) :"AllabexMapsActionBarActivity was created but not given the " +
                            "resourceId for the activity layout, " +
                            "call the constructor from your subclass with R.layout.your_activity_layout ";

        setContentView(layoutResId);
        // The toolbar is looked up after setContentView because only then is it in the view
        // hierarchy.
        setSupportActionBar(getToolbar());
    }

    /**
     * Returns the action bar widget
     * @return the Toolbar widget or null if toolbar is not yet associated with this activity
     * */
    public Toolbar getToolbar() {
        return (Toolbar) findViewById(toolbarId);
    }

    /**
     * Enable the back button in the actionbar. Use this method in onCreate.
     * @param enabled if true
     */
    protected final void setHomeAsUpEnabled (boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        // There is no action bar when none was set, so the call is skipped.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Shows or hides the back button in the actionbar, as setHomeAsUpEnabled does.
     * @param show if true
     */
    protected final void setShowHomeAsUp (boolean show) {
        setHomeAsUpEnabled(show);
    }


    /**
     *  Allows the import activity to read files taken from other cloud services.
     *  Override {@link AllabexMapsActionBarActivity#startOtherCloudsPicker()}
     * */
    public void queryOtherClouds() {
        // Does nothing when the permission is already held. Without rationale strings any request
        // goes straight to the system.
        acquirePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE);
        // If already granted the picker starts now; otherwise it starts from
        // onRequestPermissionsResult once the user grants.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startOtherCloudsPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE: {
                // An empty result array, as when the request is interrupted, starts nothing. Only
                // the first result is read because a single permission is requested.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startOtherCloudsPicker();
                }
                break;
            }
        }
    }

    /*
    * Stub to override in implementation class
    */
    protected void startOtherCloudsPicker() {
    }
}
