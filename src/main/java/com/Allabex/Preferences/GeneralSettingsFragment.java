/*
 * Builds the general settings screen from an XML resource and wires its entries to handlers in
 * onCreate. A shared-preference listener is registered on the default preferences in onCreate and
 * removed in onDestroy; it refreshes the usage-reporting opt-out whenever ALLOW_USAGE_REPORTING
 * changes. Turning the external map directory checkbox on needs the storage permission: with it,
 * the value is saved and a directory picker is started; without it, a request is sent, and
 * onRequestPermissionsResult then either repeats the save and picker launch or unchecks the box.
 * Other entries show the chosen import DPI as their summary, open debug settings, clear search
 * history, or warn when enable_legacy_dropbox is switched on.
 */
package com.Allabex.Preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.Allabex.Analytics.Analytics;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Model.SearchHistory;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class GeneralSettingsFragment extends PreferenceFragment {

    public static final String TAG = "GeneralSettingsFragment";
    /**
     * Request code passed to acquirePermission and matched again in onRequestPermissionsResult, so
     * that answers to this storage request can be told apart from others.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE = 3;

    /**
     * Application context captured in onCreate; register and unregister both reach the default
     * preferences through it, and it builds the directory picker intent.
     */
    private Context appContext;
    /**
     * Held in a field because SharedPreferences keeps change listeners only weakly, and because
     * the same instance must be passed to unregister in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getActivity().getApplicationContext();

        // The lambda only forwards to the static handler, so the listener reads no fragment state.
        preferenceChangeListener = (SharedPreferences sharedPreferences, final String s) -> GeneralSettingsFragment.handleSharedPreferenceChange(sharedPreferences, s);
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Preferences must be inflated before any findPreference call. Each lookup below returns
        // null if the XML lacks that key, hence the null checks.
        addPreferencesFromResource(R.xml.general_settings_fragment);
        final CheckBoxPreference useExternalMapDirectory = (CheckBoxPreference) findPreference("USE_EXTERNAL_MAP_DIRECTORY");

        if (useExternalMapDirectory != null) {
            useExternalMapDirectory.setOnPreferenceChangeListener((final Preference preference, final Object object) -> onExternalMapDirectoryChanged(preference, object));

            // The summary reflects the stored state: the plain summary text when the option is
            // off, otherwise the template filled with the stored directory through String.format.
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
            final boolean isExternal = sharedPref.getBoolean("USE_EXTERNAL_MAP_DIRECTORY", false);
            String defaultSummary = getActivity().getString(R.string.use_external_storage_summary);
            if (isExternal) {
                // Falls back to an empty string when no directory has been stored yet, so the
                // template still formats.
                final String externalDirectory = sharedPref.getString("EXTERNAL_MAP_DIRECTORY", "");
                final String template = getActivity().getString(R.string.use_external_storage_summary_template);
                defaultSummary = String.format(template, externalDirectory);
            }
            useExternalMapDirectory.setSummary(defaultSummary);
        }

        final ListPreference importDPIPreference = (ListPreference) findPreference("IMPORT_DPI");
        if (importDPIPreference != null) {
            // The summary shows the human-readable entry at the stored value's position, not the
            // raw value. For example, a value at index 2 of the values array displays entries[2].
            final int defaultValueIndex = importDPIPreference.findIndexOfValue(importDPIPreference.getValue());
            importDPIPreference.setSummary(importDPIPreference.getEntries()[defaultValueIndex]);
            // The ListPreference itself is passed in so the handler can look up the entry for the
            // new value.
            importDPIPreference.setOnPreferenceChangeListener((final Preference preference, final Object object) -> onImportDpiChanged(importDPIPreference, preference, object));
        }

        final CheckBoxPreference unlimitedFeaturesPreference = (CheckBoxPreference) findPreference("MAP_VIEW_UNLIMITED_FEATURES");
        if (unlimitedFeaturesPreference != null) {
            // Only sets the default used when nothing is stored for this key; it does not change a
            // value already saved.
            unlimitedFeaturesPreference.setDefaultValue(false);
        }

        final CheckBoxPreference legacyGmtPreference = (CheckBoxPreference) findPreference("LEGACY_DATE_TIME_POSITIVE_GMT_EXPORT_FORMAT");
        if (legacyGmtPreference != null)
            legacyGmtPreference.setDefaultValue(false);

        final Preference debugSettings = findPreference("debug_settings");
        if (debugSettings != null) {
            // Opening debug settings is handled as a click, with no value stored.
            debugSettings.setOnPreferenceClickListener((Preference preference) -> openDebugSettings(preference));
        }

        final Preference clearHistoryPref = findPreference("clear_history");
        if (clearHistoryPref != null) {
            clearHistoryPref.setOnPreferenceClickListener((Preference preference) -> clearSearchHistory(preference));
        }

        final Preference legacyDropboxPreference = findPreference("enable_legacy_dropbox");
        if (legacyDropboxPreference != null) {
            legacyDropboxPreference.setOnPreferenceChangeListener((final Preference preference, final Object object) -> onLegacyDropboxChanged(preference, object));
        }
    }

    /**
     * SharedPreferences change callback
     */
    private static void handleSharedPreferenceChange(final SharedPreferences sharedPreferences, final String s) {
        // Only the ALLOW_USAGE_REPORTING key is acted on; changes to every other key are ignored.
        // Both the opt-out state and the analytics reporting are refreshed.
        if (s.equals("ALLOW_USAGE_REPORTING")) {
            final AllabexMaps context = AllabexMaps.getCurrentInstance();
            UsageReporting.updateAnalyticsOptOut(context);
            Analytics.Companion.updateUsageReports();
        }
    }

    private boolean onExternalMapDirectoryChanged(final Preference preference, final Object object) {
        // check if we have permission to write on the external storage
        final AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity)getActivity();
        // The cast requires the host activity to be an AllabexMapsActionBarActivity.
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // if we don't have permission, request it
            activity.acquirePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE);
        } else {
            // if we have permission, set the preference
            setUseExternalMapDirectory(((Boolean) object).booleanValue());
        }
        // Always returning true lets the framework store the new checkbox state at once, even
        // while a permission request is still pending; onRequestPermissionsResult later confirms
        // or reverts it.
        return true;
    }

    private static boolean onImportDpiChanged(final ListPreference defaultValuePreference, final Preference preference, final Object object) {
        // findIndexOfValue maps the chosen value string to its position in the values array, and
        // the entry at that position becomes the summary.
        final int index = defaultValuePreference.findIndexOfValue((String) object);
        defaultValuePreference.setSummary(defaultValuePreference.getEntries()[index]);
        return true;
    }

    /**
     * Handler for the debug settings menu item.
     */
    private boolean openDebugSettings(@SuppressWarnings("unused") final Preference preference) {
        final FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

        // Replaces whatever is shown in settings_content. Adding the transaction to the back stack
        // makes Back return to this screen.
        transaction.replace(R.id.settings_content, new DebugSettingsFragment(), "DebugSettingsFragment");
        transaction.addToBackStack("HelpFragmentAdded");

        transaction.commit();
        return true;
    }

    /**
     * Handler for the clear search history setting.
     */
    private boolean clearSearchHistory(@SuppressWarnings("unused") final Preference preference) {
        SearchHistory.clearHistory();
        Toast.makeText(getActivity(), R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onLegacyDropboxChanged(final Preference preference, final Object newValue) {
        // newValue is the checkbox's Boolean and is unboxed here.
        final boolean turningOn  = (Boolean) newValue;

        if (turningOn) {
            final AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(getActivity());
            warningDialogBuilder.setTitle(R.string.legacy_dropbox_setting_popup_title);
            warningDialogBuilder.setMessage(R.string.legacy_dropbox_setting_popup_message);

            // A null listener means the OK button only dismisses the dialog.
            warningDialogBuilder.setPositiveButton(R.string.ok, null);
            warningDialogBuilder.show();
        }

        // The change is accepted either way; the dialog only informs the user.
        return true;
    }

    private void setUseExternalMapDirectory(final boolean useExternalMapDirectory) {
        final Context context = AllabexMaps.getCurrentInstance();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes asynchronously. This is the same key the checkbox itself persists to.
        sharedPref.edit().putBoolean("USE_EXTERNAL_MAP_DIRECTORY", useExternalMapDirectory).apply();

        // If turning the external directory setting on start the Select Directory Activity
        if (useExternalMapDirectory) {
            final Intent intent = new Intent(appContext, SelectMapDirectoryActivity.class);
            // Started through the activity, so the result goes to the activity's onActivityResult
            // rather than to this fragment.
            getActivity().startActivityForResult(intent, SettingsActivity.GET_MAP_DIRECTORY);
        }
    }

    @Override
    public void onDestroy() {
        if (preferenceChangeListener != null) {
            PreferenceManager.getDefaultSharedPreferences(appContext)
                    .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored here.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE) {
            final CheckBoxPreference useExternalMapDirectoryPreference = (CheckBoxPreference) findPreference("USE_EXTERNAL_MAP_DIRECTORY");

            // An empty result array, which the platform delivers when the request is interrupted,
            // is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // permission granted. Set the preference.
                if (useExternalMapDirectoryPreference.isChecked()){
                    setUseExternalMapDirectory(useExternalMapDirectoryPreference.isChecked());
                }
            } else {
                // permission denied. Reset the preference so the UI updates correctly
                useExternalMapDirectoryPreference.setChecked(false);
            }
        }
    }

}
