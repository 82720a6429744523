/*
 * Holds process-wide state for the app. onCreate stores the instance and application context in
 * static fields, installs the native-library failure handler, loads the native libraries, and then
 * creates the map store interface, database helper and map data manager, so the static getters
 * return null until onCreate has run. Instance fields carry the start-up flags, the current search
 * results and a default thumbnail that is decoded when first asked for. Version tracking compares
 * a stored version code with the build's. Logging runs logcat as a child process that writes
 * rotated files into a folder under the app's files directory.
 */
package com.Allabex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Api.AllabexApi;
import com.Allabex.ErrorHandling.NativeLibraryErrorHandler;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.MapDataManager;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.MapItem;
import com.Allabex.Shared.SecurityKeyValueStorageImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The application's shared state: the current instance and context, the database, the map data
 * manager, the map store interface and the start-up flags. AllabexMaps adds the start-up work.
 */
public abstract class AllabexMapsBaseApplication extends Application {

    private static final String TAG = "AllabexMapsApplication";
    private static final String VERSION_CODE_PREF = "APPLICATION_VERSION_CODE";
    private static final String LOG_FILE_NAME = "log.txt";

    /**
     * Starts true in each process, and nothing in this class sets it to false.
     */
    public static boolean applicationFirstRun = true;

    private static AllabexMaps currentInstance;
    private static Context appContext;
    private static MapStoreInterface mapStoreInterface;

    public boolean mRunningStartupTask = false;

    private boolean startupComplete = false;
    private boolean showMapListHelpScreen = true;
    private DatabaseHelper dbHelper;
    private MapDataManager mapDataManager;
    private Bitmap defaultThumbnail;
    private Process loggingProcess;
    private ArrayList<MapItem> currentSearchResults = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast throws ClassCastException unless the running Application object is an
        // AllabexMaps.
        currentInstance = (AllabexMaps) this;
        appContext = getApplicationContext();

        // The handler goes in first so that a library that fails to load is recorded.
        NativeLibraryErrorHandler.handleNativeLibraryLoadFailures();
        AllabexApi.loadNativeLibraries();

        UsageReporting.initialize(this);
        // Created only after the native libraries have been loaded. The database helper and map
        // data manager are built after it, so their constructors can already reach
        // getMapStoreInterface.
        mapStoreInterface = MapStoreInterface.Create(SecurityKeyValueStorageImpl.getInstance(this));
        dbHelper = new DatabaseHelper(this);
        mapDataManager = new MapDataManager(this);
    }

    public static AllabexMaps getCurrentInstance() {
        return currentInstance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static MapStoreInterface getMapStoreInterface() {
        return mapStoreInterface;
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The headers that the native services send with their requests, one "Name: value" a line.
     */
    public static ArrayList<String> getRequestHeaders() {
        ArrayList<String> headers = new ArrayList<>();
        // Built as the product name and version, followed by the OS release in parentheses. A new
        // list is returned on every call, so a caller may add its own headers to it.
        headers.add("User-Agent: AllabexMaps/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + ")");
        return headers;
    }

    public DatabaseHelper getDBHelper() {
        return dbHelper;
    }

    public MapDataManager getMapDataManager() {
        return mapDataManager;
    }

    public boolean hasStartupCompleted() {
        return startupComplete;
    }

    public void setStartupComplete(boolean complete) {
        startupComplete = complete;
    }

    public boolean showMapListHelpScreen() {
        return showMapListHelpScreen;
    }

    public void setShowMapListHelpScreen(boolean show) {
        showMapListHelpScreen = show;
    }

    public ArrayList<MapItem> getCurrentSearchResults() {
        // Returns the stored list itself, not a copy, so a change made by one caller is seen by
        // the next.
        return currentSearchResults;
    }

    public void setCurrentSearchResults(ArrayList<MapItem> results) {
        currentSearchResults = results;
    }

    public Bitmap getDefaultThumbnail() {
        // Decoded on the first call and reused after that.
        if (defaultThumbnail == null) {
            defaultThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.map);
        }
        return defaultThumbnail;
    }

    // region Version

    public boolean isCurrentVersion() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing value reads as 0. A first install, or one whose preferences were cleared,
        // therefore counts as not current, unless the build's version code is 0.
        return preferences.getInt(VERSION_CODE_PREF, 0) == BuildConfig.VERSION_CODE;
    }

    public void updatePreferencesToCurrentVersion() {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following isCurrentVersion call already sees the new code.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(VERSION_CODE_PREF, BuildConfig.VERSION_CODE).apply();
    }

    // endregion

    // region Logging

    public File getLoggingFolder() {
        File folder = new File(getFilesDir(), "logs");
        // A failed mkdirs is only logged. The folder is returned anyway, so later reads or writes
        // in it may fail.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "getLoggingFolder: could not create " + folder);
        }
        return folder;
    }

    /**
     * Starts or stops writing the app's log to a file in the logging folder.
     */
    public void enableLogging(boolean enable) {
        // A running logcat is stopped first, so calling with true again restarts logging instead
        // of leaving two writers on the same file.
        if (loggingProcess != null) {
            loggingProcess.destroy();
            loggingProcess = null;
        }
        if (enable) {
            File logFile = new File(getLoggingFolder(), LOG_FILE_NAME);
            try {
                // -f names the output file, -r 1024 rotates it after 1024 KB, and -n 4 keeps up to
                // four rotated files with numbered suffixes. The suffixes are why getLogFiles
                // matches by prefix.
                loggingProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-f", logFile.getAbsolutePath(), "-r", "1024", "-n", "4"});
            } catch (IOException e) {
                Log.e(TAG, "enableLogging: could not start logging", e);
            }
        }
    }

    public File[] getLogFiles() {
        File[] files = getLoggingFolder().listFiles((dir, name) -> name.startsWith(LOG_FILE_NAME));
        // listFiles returns null when the folder can't be read. An empty array is returned
        // instead, so callers can loop without a null check.
        return files != null ? files : new File[0];
    }

    public void clearLogs() {
        for (File file : getLogFiles()) {
            // A file that can't be deleted is logged and skipped, and the loop carries on with the
            // rest.
            if (!file.delete()) {
                Log.e(TAG, "clearLogs: could not delete " + file);
            }
        }
    }

    // endregion
}
