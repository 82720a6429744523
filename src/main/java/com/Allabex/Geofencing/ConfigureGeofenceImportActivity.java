/*
 * Hosts an EditGeofenceFragment that edits the defaults for geofences made on imported layers, and
 * serves as that fragment's data source. The getters read GeofenceSettings, and updateGeofence
 * writes back through saveToPreferences. The fragment calls updateGeofence from onBackButton,
 * which onBackPressed runs before it sets the result and finishes.
 */
package com.Allabex.Geofencing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.Geofence;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.EnumSet;

/**
 * Edits the settings given to the layer geofences made while importing features. The values are
 * read from and saved to GeofenceSettings; leaving the screen saves them and returns RESULT_OK.
 */
public class ConfigureGeofenceImportActivity extends AllabexMapsActionBarActivity
        implements EditGeofenceFragment.EditGeofenceDataInterface {

    private static final String FRAGMENT_TAG = "CONFIGURE_GEOFENCE_IMPORT_FRAGMENT";

    public ConfigureGeofenceImportActivity() {
        super(R.layout.geofence_configure_import_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.geofence_import_settings_title);

        // After a recreation the restored fragment already carries this tag, so checking for it
        // keeps a second editor from being stacked on top.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.configure_geofence_import_content, new EditGeofenceFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it saves the settings the same way the back
        // key does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment hands the edited values to updateGeofence before the screen closes.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // If the tagged fragment is missing or of another type, the screen closes without saving
        // anything. Otherwise it closes only when onBackButton returns true, which the shown
        // fragment always does.
        if (!(fragment instanceof EditGeofenceFragment) || ((EditGeofenceFragment) fragment).onBackButton()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public double getRadiusDistance() {
        // The distance stays in meters here; the fragment converts it to getRadiusUnits for
        // display.
        return GeofenceSettings.Companion.getRadiusDistanceMeters();
    }

    @Override
    public CustomUnit getRadiusUnits() {
        return GeofenceSettings.Companion.getRadiusUnits();
    }

    @Override
    public Geofence.ERunContext getRunContext() {
        return GeofenceSettings.Companion.getRunContext();
    }

    @Override
    public EnumSet<Geofence.EApproachType> getApproach() {
        return GeofenceSettings.Companion.getApproach();
    }

    /**
     * Import geofences are made for the imported layers.
     */
    @Override
    public FolderItem.EFolderItemType getGeofenceType() {
        return FolderItem.EFolderItemType.eFolderItemPlacemarkFolder;
    }

    @Override
    public void updateGeofence(double distance, EnumSet<Geofence.EApproachType> approach, Geofence.ERunContext runContext) {
        // No unit is stored, because the fragment has already converted the distance to meters.
        GeofenceSettings.Companion.saveToPreferences(distance, approach, runContext);
    }
}
