/*
 * Reports whether the GPS location provider is on, and optionally shows a warning dialog when it
 * is off. A null activity makes it return false at once. The LocationManager comes from the
 * current AllabexMaps instance, not from the activity passed in.
 */
package com.Allabex.Utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.location.LocationManager

import com.Allabex.AllabexMaps
import com.Allabex.R

class PlatformUtils {

    companion object {

        @JvmOverloads
        fun isLocationServiceEnabled(activity: Activity?, showWarningDialog: Boolean = true): Boolean {
            activity ?: return false

            val locationManager = AllabexMaps.getCurrentInstance()?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!gps_enabled && showWarningDialog) {
                AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.gps_rationale_title))
                        .setMessage(activity.getString(R.string.no_location_services_available_try_enabling_gps_or_network_))
                        .setPositiveButton(activity.getString(R.string.ok), null)
                        .show()
            }

            return gps_enabled
        }

    }
}
