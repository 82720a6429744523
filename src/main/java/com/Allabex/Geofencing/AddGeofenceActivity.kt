/*
 * Opens the screen for adding a geofence, with an up button and a title in the action bar, and
 * places one AddGeofenceFragment in add_geofence_content.
 */
package com.Allabex.Geofencing

import android.os.Bundle
import com.Allabex.R
import com.Allabex.UI.AllabexMapsActionBarActivity

/**
 * Hosts AddGeofenceFragment, which lets the user pick what the new geofence is on. The MAP_ID
 * extra, when given, is read by the fragment from this activity's intent.
 */
class AddGeofenceActivity : AllabexMapsActionBarActivity(R.layout.geofence_add_activity) {

    companion object {
        const val FRAGMENT_TAG = "ADD_GEOFENCE_FRAGMENT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.add_geofence_title)

        // After a recreation the fragment manager has already restored the tagged fragment, so the
        // tag check keeps a second copy from being added.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.add_geofence_content, AddGeofenceFragment(), FRAGMENT_TAG)
                    .commit()
        }
    }
}
