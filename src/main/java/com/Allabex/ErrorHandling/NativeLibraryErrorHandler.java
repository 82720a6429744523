/*
 * Chains a recorder in front of the process-wide uncaught exception handler. When a thread dies
 * from an UnsatisfiedLinkError, the error text is saved to default shared preferences under
 * CRASH_EXCEPTION_TYPE and the entries of the app's lib directory are logged. Every throwable, of
 * that type or not, is then forwarded to the handler that was installed before
 * handleNativeLibraryLoadFailures ran.
 */
package com.Allabex.ErrorHandling;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;

import java.io.File;

public class NativeLibraryErrorHandler {

    // Wraps the current default handler so that UnsatisfiedLinkErrors are recorded before being passed on.
    public static void handleNativeLibraryLoadFailures() {
        // The previous handler is captured before it is replaced so the lambda can still delegate
        // to it; each further call would wrap the wrapper again.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> NativeLibraryErrorHandler.handleUnsatisfiedLinkError(defaultUncaughtExceptionHandler, thread, throwable));
    }

    private static void handleUnsatisfiedLinkError(Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable throwable) {

        if (throwable instanceof UnsatisfiedLinkError) {
            Log.e("NativeLibErrorHandler", "Processing UnsatisfiedLinkError exception.");
            // store the crash type in preferences
            final Context context = AllabexMaps.getCurrentInstance();
            final SharedPreferences.Editor sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
            sharedPreferences.putString("CRASH_EXCEPTION_TYPE", throwable.toString());
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            sharedPreferences.apply();

            // Print the available libs for debugging
            final AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
            if (app != null) {
                String path = app.getApplicationInfo().dataDir + "/lib/";
                File directory = new File(path);
                String[] files = directory.list();
                StringBuilder availableLibs = new StringBuilder();
                // File.list returns null when the directory is missing or cannot be read, which
                // leaves the logged list empty.
                if (files != null) {
                    for (String file : files) {
                        availableLibs.append(file);
                        availableLibs.append("\n");
                    }
                }

                String s = availableLibs.toString();
                Log.e("NativeLibErrorHandler", "Available Libs:\n" + s);
            }
        }

        // With no earlier handler, the exception ends here once it has been recorded.
        if (defaultHandler != null) {
            Log.e("NativeLibErrorHandler", "Done with UnsatisfiedLinkError, passing on exception to existing handler");
            defaultHandler.uncaughtException(thread, throwable);
        }

    }

}
