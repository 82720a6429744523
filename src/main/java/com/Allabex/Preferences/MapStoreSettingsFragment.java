/*
 * Builds the map store settings screen: an editable server address, the device id, and local
 * purchase history tools. The server address summary and text are refreshed from MapStoreUtils at
 * start and again whenever the stored key changes. This refresh runs through a shared-preference
 * listener registered in onCreate and removed in onDestroy. Empty address input is rejected and
 * replaced with the default. The device id entry has a click counter that switches licensing to
 * staging.
 */
package com.Allabex.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.Allabex.Licensing.LicensingManager;
import com.Allabex.NativeMapStore.MapStoreUtils;
import com.Allabex.NativeMapStore.PurchaseUtils;
import com.Allabex.R;

public class MapStoreSettingsFragment extends PreferenceFragment {
    Context appContext = null;

    /**
     * Kept so that onDestroy can unregister this exact instance; it is set to null afterwards.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    EditTextPreference serverAddressPreference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getActivity().getApplicationContext();

        addPreferencesFromResource(R.xml.map_store_settings_fragment);

        serverAddressPreference = (EditTextPreference) findPreference("mapStoreServerAddress");
        serverAddressPreference.setDefaultValue(MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT);

        // The initial summary and text come from MapStoreUtils rather than from reading the
        // preference directly.
        updateServerAddressSummary();

        preferenceChangeListener = (sharedPreferences, key) -> onSharedPreferenceChanged(sharedPreferences, key);
        // Uses the preference manager's SharedPreferences, the same store EditTextPreference
        // writes to, so edits reach this listener.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        if (serverAddressPreference != null) {
            serverAddressPreference.setOnPreferenceChangeListener((final Preference preference, final Object object) -> onServerAddressChanged(preference, object));
        }

        final Preference deviceId = findPreference("mapStoreDeviceId");
        deviceId.setSummary(MapStoreUtils.getDeviceId());

        if (deviceId != null) {
            deviceId.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // The counter lives in this anonymous listener, so it starts at 0 each time the
                // fragment is created.
                private int clickCount = 0;

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The post-increment compares the old value. Clicks 1 to 20 see 0 to 19 and do
                    // nothing; the 21st sees 20, resets the counter and switches to staging.
                    // Another 21 clicks are needed to trigger it again.
                    if (clickCount++ >= 20) {
                        clickCount = 0;
                        LicensingManager.setToStaging(getActivity());
                    }
                    return true;
                }
            });
        }

        final Preference printHistoryPreference = findPreference("mapStorePrintLocalPurchaseHistory");
        if (printHistoryPreference != null)
            printHistoryPreference.setOnPreferenceClickListener((final Preference preference) -> printLocalPurchaseHistory(preference));

        final Preference clearHistoryPreference = findPreference("mapStoreClearLocalPurchaseHistory");
        if (clearHistoryPreference != null)
            clearHistoryPreference.setOnPreferenceClickListener((final Preference preference) -> clearLocalPurchaseHistory(preference));
    }

    private void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (key.equals("mapStoreServerAddress")) {
            updateServerAddressSummary();
        }
    }

    private boolean onServerAddressChanged(final Preference preference, final Object newValue) {
        final String stringValue = (String) newValue;

        boolean shouldUpdatePreferenceValue = false;
        if (!stringValue.isEmpty()) {
            shouldUpdatePreferenceValue = true;
        } else {
            // Don't let the preference value be empty.
            serverAddressPreference.setText(MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT);
        }

        return shouldUpdatePreferenceValue;
    }

    private boolean printLocalPurchaseHistory(@SuppressWarnings("unused") final Preference preference) {
        PurchaseUtils.logPurchaseHistory();
        // The toast only confirms the action; the history goes to the system log.
        Toast.makeText(getActivity(), R.string.local_purchase_history_has_been_printed_on_the_system_log, Toast.LENGTH_SHORT).show();

        return true;
    }

    private boolean clearLocalPurchaseHistory(@SuppressWarnings("unused") final Preference preference) {
        PurchaseUtils.clearPurchaseHistory(getActivity());

        return true;
    }

    @Override
    public void onDestroy() {
        if (preferenceChangeListener != null) {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            // Setting it to null keeps a second onDestroy from unregistering again.
            preferenceChangeListener = null;
        }

        super.onDestroy();
    }

    private void updateServerAddressSummary() {
        final String serverAddress = MapStoreUtils.getServerHttpAddress();
        // Both summary and edit text take the address from MapStoreUtils. setText also persists
        // it, and the listener fires only when the stored string changes.
        serverAddressPreference.setSummary(serverAddress);
        serverAddressPreference.setText(serverAddress);
    }
}
