/*
 * Debug settings screen built from R.xml.debug_settings_fragment. onCreate attaches a listener to
 * each preference it finds by key and skips any key that is missing. Two checkboxes are kept in
 * step: turning general logging off also turns GPS logging off, and turning GPS logging on also
 * turns general logging on. The track diagnostics checkbox depends on the permission to write
 * external storage: it is cleared on open if that permission is missing, a request is raised when
 * it is switched on, and onRequestPermissionsResult clears it again if the request is denied. The
 * remaining entries clear the logs, share the zipped logs, open the map store settings, or open
 * the database statistics screen.
 */
package com.Allabex.Preferences;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.GPS.AndroidLocationUpdater;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugSettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.debug_settings_fragment);

        CheckBoxPreference loggingPref = (CheckBoxPreference) findPreference("loggingEnabled");
        if (loggingPref != null)
        {
            // Every change listener here returns true, so the new checkbox state is always saved.
            loggingPref.setOnPreferenceChangeListener((preference, o) -> onLoggingEnabledChanged(preference, o));
        }

        CheckBoxPreference loggingDiagnosticsPref = (CheckBoxPreference) findPreference("trackDiagnostics");
        if (loggingDiagnosticsPref != null)
        {
            loggingDiagnosticsPref.setOnPreferenceChangeListener((preference, o) -> onTrackDiagnosticsChanged(preference, o));

            // Uncheck the setting if write access to external storage has not been granted.
            if (!((AllabexMapsActionBarActivity)getActivity()).hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && loggingDiagnosticsPref.isChecked())
            {
                loggingDiagnosticsPref.setChecked(false);
            }
        }

        CheckBoxPreference gpsLoggingPref = (CheckBoxPreference) findPreference("gpsLoggingEnabled");
        if (gpsLoggingPref != null)
        {
            gpsLoggingPref.setOnPreferenceChangeListener((preference, o) -> onGpsLoggingChanged(preference, o));
        }

        Preference resetLogPref = findPreference("resetLog");
        if (resetLogPref != null)
        {
            resetLogPref.setOnPreferenceClickListener((preference) -> onResetLogClicked(preference));
        }

        Preference emailLogPref = findPreference("emailLog");
        if (emailLogPref != null)
        {
            emailLogPref.setOnPreferenceClickListener((preference) -> onEmailLogClicked(preference));
        }

        Preference storeSettingsPref = findPreference("map_store_settings");
        if (storeSettingsPref != null)
        {
            storeSettingsPref.setOnPreferenceClickListener((preference) -> onMapStoreSettingsClicked(preference));
        }

        Preference databaseStatisticsPref = findPreference("database_statistics");
        if (databaseStatisticsPref != null)
        {
            databaseStatisticsPref.setOnPreferenceClickListener((preference) -> onDatabaseStatisticsClicked(preference));
        }
    }

    private boolean onLoggingEnabledChanged(Preference preference, Object o)
    {
        // A CheckBoxPreference passes a Boolean as the new value; the cast unboxes it.
        boolean checkValue = (boolean) o;

        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
        // Without an application instance the checkbox still changes, but logging itself is left
        // as it was.
        if (app == null)
        {
            return true;
        }

        app.enableLogging(checkValue);

        // Clears both the GPS logger and its checkbox, matching onGpsLoggingChanged, so the screen
        // never shows GPS logging on while general logging is off.
        if (!checkValue)
        {
            AndroidLocationUpdater.enableGPSLogging(false);
            ((CheckBoxPreference) this.findPreference("gpsLoggingEnabled")).setChecked(false);
        }

        return true;
    }

    /**
     * Passed to acquirePermission and matched again in onRequestPermissionsResult; both places
     * must use the same value.
     */
    public static final int REQUEST_TRACKING_DIAGNOSTICS_PERMISSION_CODE = 4;

    private boolean onTrackDiagnosticsChanged(Preference preference, Object o)
    {
        boolean checkValue = (boolean) o;

        // Returns true even while the permission request is pending, so the box shows checked at
        // once and is cleared later only if the user denies access.
        if (checkValue)
        {
            // Diagnostic logging requires the write-to-external-storage permission.
            AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity)getActivity();
            if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                activity.acquirePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_TRACKING_DIAGNOSTICS_PERMISSION_CODE);
            }
        }

        return true;
    }

    private boolean onGpsLoggingChanged(Preference preference, Object o)
    {
        boolean checkValue = (boolean) o;
        // GPS logging is switched even when there is no application instance; general logging is
        // turned on only when one exists.
        AndroidLocationUpdater.enableGPSLogging(checkValue);

        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
        if (checkValue && app != null)
        {
            app.enableLogging(true);

            ((CheckBoxPreference) this.findPreference("loggingEnabled")).setChecked(true);
        }

        return true;
    }

    /**
     * Static because it uses no state from the fragment.
     */
    private static boolean onResetLogClicked(Preference preference)
    {
        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
        if (app != null)
        {
            app.clearLogs();
        }
        return true;
    }

    private boolean onEmailLogClicked(Preference preference)
    {
        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
        if (app == null) return true;

        // The archive goes into the external cache directory under the fixed name log.zip.
        File logZip = new File(app.getExternalCacheDir(), "log.zip");

        File[] logFiles = app.getLogFiles();

        File subHistoryFile = new File(app.getLoggingFolder(), "subscription_history.txt");
        // The subscription history is added only when the file exists. The array is copied into an
        // ArrayList first because a list from Arrays.asList has a fixed size and cannot take the
        // extra file.
        if (subHistoryFile.exists()) {

            List<File> listFiles = new ArrayList<>(Arrays.asList(logFiles));
            listFiles.add(subHistoryFile);

            logFiles = listFiles.toArray(new File[0]);
        }

        ZipUtils.Archive(logZip, logFiles);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/zip");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.log_email_subject));
        // The authority comes from a string resource and must match a FileProvider declared for
        // the app; the content URI lets the receiving app read the zip.
        Uri uri = FileProvider.getUriForFile(AllabexMaps.getAppContext(), getActivity().getString(R.string.allabex_content_provider), logZip);
        emailIntent.putExtra(Intent.EXTRA_STREAM,uri);
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.log_email_message));

        // Starts the chooser in a new task.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser lists every app that handles ACTION_SEND for a zip, not only mail apps.
        getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail"));

        return true;
    }

    private boolean onMapStoreSettingsClicked(Preference preference)
    {
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        // Replaces the contents of settings_content and records the step in the back stack, so
        // Back returns to these settings.
        transaction.replace(R.id.settings_content, new MapStoreSettingsFragment());
        transaction.addToBackStack("MapStoreSettingsAdded");
        transaction.commit();
        return true;
    }

    private boolean onDatabaseStatisticsClicked(Preference preference)
    {
        Intent showIntent = new Intent(getActivity(), DatabaseStatisticsActivity.class);
        getActivity().startActivity(showIntent);
        return true;
    }

    /**
     * Only the diagnostics request code is handled. An empty grantResults, which happens when the
     * request is cancelled, leaves the checkbox unchanged.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_TRACKING_DIAGNOSTICS_PERMISSION_CODE:
                CheckBoxPreference loggingDiagnosticsPref = (CheckBoxPreference) findPreference("trackDiagnostics");

                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    // Uncheck the diagnostics setting, because the user denied write-access.
                    loggingDiagnosticsPref.setChecked(false);
                }
                break;
        }
    }

    public static final String TAG = "DebugSettingsFragment";
}
