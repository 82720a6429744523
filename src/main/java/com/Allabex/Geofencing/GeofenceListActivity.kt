/*
 * Sets up the geofence list screen with an up button and a title, adds one GeofenceListFragment
 * under its tag, and sends the back key to that fragment.
 */
package com.Allabex.Geofencing

import android.os.Bundle
import com.Allabex.R
import com.Allabex.UI.AllabexMapsActionBarActivity

/**
 * Lists the geofences (of the map given by the MAP_ID extra, or all of them) in a
 * GeofenceListFragment. Leaving goes through the fragment, which starts or stops geofencing to
 * match the active geofences.
 */
class GeofenceListActivity : AllabexMapsActionBarActivity(R.layout.geofence_list_activity) {

    companion object {
        const val FRAGMENT_TAG = "GEOFENCE_LIST_FRAGMENT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.geofences_title)

        // The tag check keeps a recreated activity from adding a second list fragment.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.geofence_list_content, GeofenceListFragment(), FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? GeofenceListFragment
        if (fragment != null) {
            // The fragment's onBack decides when the screen closes; super is called only when no
            // list fragment is found.
            fragment.onBack()
        } else {
            super.onBackPressed()
        }
    }
}
