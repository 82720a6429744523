/*
 * Shows the map view settings screen, with every entry coming from its XML resource and no
 * handlers attached here.
 */
package com.Allabex.Preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.Allabex.R;

public class MapViewSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.map_view_settings_fragment);
    }
}
