/*
 * Runs the app's startup work on a background thread and reports progress and completion through
 * local broadcasts. onPreExecute applies saved logging settings and records first-run state in
 * preferences. doInBackground clears the external cache and unpacks assets, guarded by the
 * application's running and completed flags. handleStartupResult, on the main thread, marks
 * startup complete, initializes GDAL, sets up first-run folders and maps, refreshes active maps,
 * and sends STARTUP_COMPLETE. A run that is skipped or cancelled sends no completion broadcast.
 */
package com.Allabex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.GPS.AndroidLocationUpdater;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Utilities.AssetsHandler;

import java.io.File;
import java.util.List;

public class StartupAsyncTask extends AsyncTask<Object, String, Boolean> {

    private AllabexMapsBaseApplication application = null;
    private SharedPreferences preferences = null;
    /**
     * Set in onPreExecute and read later in handleStartupResult, both on the main thread.
     */
    private boolean applicationFirstRun = false;

    public static final String STARTUP_COMPLETE = "com.Allabex.StartupAsyncTask.STARTUP_COMPLETE";

    StartupAsyncTask() {
        super();
        application = AllabexMaps.getCurrentInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Logging settings are applied only after they have been saved at least once. Both flags
        // default to off.
        if (preferences != null && preferences.contains("loggingEnabled")) {
            boolean loggingEnabled = preferences.getBoolean("loggingEnabled", false);
            boolean gpsLoggingEnabled = preferences.getBoolean("gpsLoggingEnabled", false);
            application.enableLogging(loggingEnabled);

            AndroidLocationUpdater.enableGPSLogging(gpsLoggingEnabled);
        }

        // Hard-coded first run behavior here
        if (!preferences.getBoolean("APPLICATION_FIRST_RUN", false)) {
            preferences.edit().putBoolean("APPLICATION_FIRST_RUN", true).apply();
            Log.i("Startup Async Task", "applicationFirstRun running.");
            applicationFirstRun = true;
        } else {
            // Not the first run, don't show the map list help screen
            application.setShowMapListHelpScreen(false);
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        Log.i("Startup Async Task", "doInBackground - start");
        // A second task skips the work while one is running or after startup has completed, and
        // returns false so that handleStartupResult does nothing.
        if (application.mRunningStartupTask || application.hasStartupCompleted()) {
            return false;
        }

        // Cleared in handleStartupResult on success or in onCancelled.
        application.mRunningStartupTask = true;

        // Each message becomes one STARTUP_PROGRESS broadcast through onProgressUpdate.
        publishProgress("Clearing cache");

        File cacheDir = application.getExternalCacheDir();

        if (cacheDir != null) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // File.delete fails on a non-empty subdirectory. Such failures are only logged
                    // and never stop startup.
                    if (!file.delete()) {
                        Log.e("Startup Async Task","clearExternalCacheFolder: **failed**");
                    }
                }
            }
        }

        publishProgress("Unpacking a few things..");

        AssetsHandler assetHandler = new AssetsHandler(application);
        assetHandler.unpackAllAssets();

        publishProgress("Ready");

        Log.i("Startup Async Task", "doInBackground - done");
        return true;
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        Intent intent = new Intent("com.Allabex.StartupAsyncTask.STARTUP_PROGRESS");
        intent.putExtra("com.Allabex.StartupAsyncTask.STARTUP_PROGRESS_MESSAGE", messages[0]);

        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        handleStartupResult(success);
    }

    @Override
    protected void onCancelled(Boolean success) {
        // Clearing the flag lets a later task run the startup work again.
        if (application.mRunningStartupTask) {
            application.mRunningStartupTask = false;
        }

        handleStartupResult(false);
    }

    private void handleStartupResult(final Boolean success) {
        Log.i("Startup Async Task", "onPostExecute tid:" + Thread.currentThread().getId());

        // A skipped run returns false and leaves the flags alone, so it never clears the running
        // flag of a task that is still working.
        if (success) {
            application.mRunningStartupTask = false;
            application.setStartupComplete(true);

            Georeferencing.intializeGDAL();

            if (Debug.isDebuggerConnected()) {
                Georeferencing.startStdErrLogging();
            }

            if (applicationFirstRun) {
                MapFolder.createTopLevelMapListFolder();

                final List<Map> allMaps = Map.getAllMaps();

                // The getting-started map is imported only when the map list is empty. A null list
                // skips it.
                if (allMaps != null && allMaps.size() == 0) {
                    FileImportManager.ImportGettingStartedMap();
                }
            }

            ActiveMap activeMap = ActiveMap.getInstance();
            activeMap.updateActiveMaps();

            application.updatePreferencesToCurrentVersion();

            Intent intent = new Intent(STARTUP_COMPLETE);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            UsageReporting.reportEvent("Active Maps", "Number of Inactive Maps", (int)Map.numberOfInactiveMaps());
        }

        Log.i("Startup Async Task", "onPostExecute - done");
    }
}
