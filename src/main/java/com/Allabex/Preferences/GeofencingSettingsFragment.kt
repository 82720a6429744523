/*
 * Shows the geofencing preference screen and keeps the notification-duration entry's title in step
 * with the stored minute value. When the user picks a new value, the listener saves it, rebuilds
 * the title from the saved value and reports the choice to usage analytics.
 */
package com.Allabex.Preferences

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager

import com.Allabex.Analytics.UsageReporting
import com.Allabex.R

class GeofencingSettingsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.geofencing_settings_fragment)

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        val durationPreference = findPreference("geofencing_notification_duration")
        // Called before the null check because updateDurationTitle already returns early on a null
        // preference.
        updateDurationTitle(durationPreference)
        if(durationPreference != null) {
            // The value is written before updateDurationTitle runs because the title is read back
            // from shared preferences. Returning true also lets the framework persist the same
            // value.
            durationPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference?, o: Any? ->
                val timeinMinutes = o as String

                prefs.edit().putString("geofencing_notification_duration", timeinMinutes).apply()
                updateDurationTitle(preference)

                // toInt() throws on a non-numeric entry value.
                UsageReporting.reportEvent("Geofence Usage", "Notification Duration Updated (Minutes)", timeinMinutes.toInt())

                return@OnPreferenceChangeListener true
            }
        }
    }

    private fun updateDurationTitle(preference : Preference?) {
        if(preference == null) {
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Falls back to "5" when nothing has been stored yet, and toInt() throws if the stored
        // string is not an integer.
        val minutesString = prefs.getString("geofencing_notification_duration", "5")
        val minutes = minutesString?.toInt()

        var title : CharSequence
        // -1 stands for an unlimited duration
        if(minutes == null || minutes == -1) {
            title = getString(R.string.geofencing_notification_duration_title_unlimited)
            title = String.format(title)
        } else {
            // The plural form is chosen by the minute count, so 1 and 5 may map to different
            // wordings.
            title = resources.getQuantityString(R.plurals.geofencing_notification_duration_title, minutes, minutes)
        }
        preference.title = title
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
