/*
 * Sets up the application process: ACRA crash reporting is configured while the base context is
 * attached, and onCreate then runs startup work in every process except ACRA's report sender.
 * Startup seeds and tracks the haptic feedback preference from the system setting, starts
 * StartupAsyncTask in the background, refreshes maps on a flagged first run and records analytics
 * user properties. A stored crash exception type chooses between the annotation-driven ACRA setup
 * and a programmatic one with a comment dialog.
 */
package com.Allabex;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Preferences.DisplayAndSoundSettingsFragment;
import com.Allabex.Utilities.ProductUpdatesUtils;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * These annotations give the default ACRA setup used by ACRA.init(this): a themed crash dialog
 * with a comment prompt, and reports sent by HTTP PUT with basic authentication.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
@AcraDialog(resCommentPrompt=R.string.crash_dialog_comment_prompt,
        resText=R.string.crash_dialog_text,
        resTheme=R.style.AllabexMapsAlertDialog)
@AcraHttpSender(uri="https://crashreports.example:5984/acra-pdfmapsexternal/_design/acra-storage/_update/report",
      basicAuthLogin="REPORTER_LOGIN",
      basicAuthPassword="REPORTER_PASSWORD",
      httpMethod= HttpSender.Method.PUT)

public class AllabexMaps extends AllabexMapsBaseApplication {

    // region Overrides

    @Override
    public void onCreate() {
        super.onCreate();

        // Skip the app startup when running in ACRA's report sender process.
        if (!ACRA.isACRASenderServiceProcess()) {

            // The startup flag is cleared and the app context stored before any other startup step
            // uses them.
            setStartupComplete(false);
            setAppContext(getApplicationContext());

            boolean firstRun = false;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored true flag sets the local firstRun, which later triggers updateAllMaps, and
            // clears the base class's static applicationFirstRun; the stored value itself is not
            // changed here.
            if(preferences.getBoolean("APPLICATION_FIRST_RUN", false))
            {
                AllabexMapsBaseApplication.applicationFirstRun = false;
                firstRun = true;
            }

            // Final so the anonymous observer below can capture it.
            final SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
            ContentResolver contentResolver = getContentResolver();
            boolean systemHapticSetting = DisplayAndSoundSettingsFragment.getSystemHapticFeedbackSetting(getContentResolver());
            // The system value is written only when no preference exists yet, so a value already
            // saved is kept at startup.
            if (!sharedPreferences.contains(AllabexMapsPreferences.USE_HAPTIC_FEEDBACK)) {
                sharedPreferences.edit().putBoolean(AllabexMapsPreferences.USE_HAPTIC_FEEDBACK, systemHapticSetting).apply();
            }

            //We need to watch for changes in the user's system Haptic Feedback setting.
            contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED), false, new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // Any later change to the system haptic setting overwrites the app preference
                    // with the new system value.
                    sharedPreferences.edit().putBoolean(AllabexMapsPreferences.USE_HAPTIC_FEEDBACK, DisplayAndSoundSettingsFragment.getSystemHapticFeedbackSetting(getContentResolver())).apply();
                }
            });
            // The thread pool executor lets the task run in parallel with the calls below instead
            // of on the serial default executor.
            new StartupAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            //startup tasks which are not needed to initialize views can be run here
            if(firstRun) {
                ProductUpdatesUtils.Companion.updateAllMaps(false);
            }
            AnalyticEvents.Companion.setLicenseUserProperty();
            AnalyticEvents.Companion.setBuildModeUserProperty();

        }

    }

    @Override
    protected void attachBaseContext(Context context) {
        // This runs before onCreate, so ACRA is initialised early enough to catch crashes raised
        // in onCreate.
        super.attachBaseContext(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String exceptionName = "";
        boolean nativeCrash = false;
        if (preferences.contains(AllabexMapsPreferences.CRASH_EXCEPTION_TYPE)) {
            exceptionName = preferences.getString(AllabexMapsPreferences.CRASH_EXCEPTION_TYPE, "");
            Log.e("AllabexMaps Application", "exceptionName="+exceptionName);
            // For example, a stored name beginning "java.lang.UnsatisfiedLinkError" sets
            // nativeCrash, while an empty or unrelated name leaves it false and uses the
            // annotation setup.
            if (!exceptionName.isEmpty() && exceptionName.contains("java.lang.UnsatisfiedLinkError")) {
                nativeCrash = true;
            } else {
                nativeCrash = false;
            }
        }

        if (nativeCrash) {
            try {
                CoreConfigurationBuilder configBuilder = new CoreConfigurationBuilder(this);
                //Configure ACRA with a crash dialog that prompts for a comment about the native crash.
                configBuilder.setBuildConfigClass(BuildConfig.class);
                configBuilder.setReportFormat(StringFormat.JSON);
                configBuilder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class)
                        .setEnabled(true)
                        .setCommentPrompt(getString(R.string.crash_dialog_comment_prompt))
                        .build();

                // The stored type is blanked afterwards, so the next start uses the annotation
                // setup unless a new type is stored.
                ACRA.init(this, configBuilder);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(AllabexMapsPreferences.CRASH_EXCEPTION_TYPE, "");
                editor.apply();
            } catch (org.acra.config.ACRAConfigurationException ace) {
                Log.e("AllabexMaps Application", "attachBaseContext: Failed to Configure ACRA for Native Exception Crash Dialog");
            }
        } else {
            ACRA.init(this);
        }

    }


    // endregion
}
