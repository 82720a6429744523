package com.Allabex.Geofencing

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import com.Allabex.Folders.FolderItem
import com.Allabex.Model.CustomUnit
import com.Allabex.Model.Geofence
import com.Allabex.R
import com.Allabex.UI.AllabexMapsActionBarActivity
import java.util.EnumSet

/**
 * Edits the settings given to the layer geofences made while importing features. The values are
 * read from and saved to GeofenceSettings; leaving the screen saves them and returns RESULT_OK.
 */
class ConfigureGeofenceImportActivity : AllabexMapsActionBarActivity(R.layout.geofence_configure_import_activity),
        EditGeofenceFragment.EditGeofenceDataInterface {

    companion object {
        const val FRAGMENT_TAG = "CONFIGURE_GEOFENCE_IMPORT_FRAGMENT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.geofence_import_settings_title)

        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.configure_geofence_import_content, EditGeofenceFragment(), FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? EditGeofenceFragment
        if (fragment == null || fragment.onBackButton()) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun getRadiusDistance(): Double {
        return GeofenceSettings.Companion.radiusDistanceMeters
    }

    override fun getRadiusUnits(): CustomUnit {
        return GeofenceSettings.Companion.radiusUnits
    }

    override fun getRunContext(): Geofence.ERunContext {
        return GeofenceSettings.Companion.runContext
    }

    override fun getApproach(): EnumSet<Geofence.EApproachType> {
        return GeofenceSettings.Companion.approach
    }

    /**
     * Import geofences are made for the imported layers.
     */
    override fun getGeofenceType(): FolderItem.EFolderItemType {
        return FolderItem.EFolderItemType.eFolderItemPlacemarkFolder
    }

    override fun updateGeofence(distance: Double, approach: EnumSet<Geofence.EApproachType>, runContext: Geofence.ERunContext) {
        GeofenceSettings.Companion.saveToPreferences(distance, approach, runContext)
    }
}
