/*
 * Sets up Google Analytics once per process and offers static helpers for events, non-fatal
 * exceptions, Firebase events and dynamic links. initialize must run first: it sets the static
 * flag and tracker that the exception and event reporters check. It also installs a default
 * uncaught-exception handler that sends a fatal hit and then hands the crash to the handler that
 * was there before. Opt-out follows the ALLOW_USAGE_REPORTING preference (default true) for both
 * Google Analytics and Firebase. The Firebase helpers don't need initialize, but they skip
 * silently when there is no current AllabexMaps instance.
 */
package com.Allabex.Analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.R;
import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import org.acra.ACRA;

public class UsageReporting {
    /**
     * Set once by initialize and never reset; tracker stays null until then.
     */
    private static boolean initialized = false;
    private static Tracker tracker;

    class UserValues {
    }

    class UserProperties {
    }

    public static void initialize(AllabexMapsBaseApplication allabexMapsBase) {
        // The flag is set before the rest of setup, so repeat calls do nothing, and it stays set
        // even if a later step throws.
        if (!isInitialized()) {
            initialized = true;
            updateAnalyticsOptOut(allabexMapsBase);
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(allabexMapsBase);

            analytics.enableAutoActivityReports(allabexMapsBase);
            tracker = analytics.newTracker(R.xml.google_analytics_app_tracker);
            tracker.enableAdvertisingIdCollection(true);

            final Context appContext = allabexMapsBase;
            // Captured before it is replaced so the new handler can chain to it; otherwise the
            // earlier handler would never see the crash.
            final Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(
                    (thread, throwable) -> handleUncaughtException(appContext, existingHandler, thread, throwable));
        }
    }

    public static void updateAnalyticsOptOut(AllabexMapsBaseApplication allabexMapsBase) {
        // A missing preference means opted in.
        boolean isOptIn = PreferenceManager.getDefaultSharedPreferences(allabexMapsBase).getBoolean("ALLOW_USAGE_REPORTING", true);

        // Update Google Analytics reporting opt-in/opt-out
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(allabexMapsBase);
        // Google Analytics takes an opt-out flag, so the preference is inverted here, while
        // Firebase takes it unchanged.
        googleAnalytics.setAppOptOut(!isOptIn);
        FirebaseAnalytics.getInstance(allabexMapsBase).setAnalyticsCollectionEnabled(isOptIn);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Reports to ACRA and then to Google Analytics as a non-fatal hit; does nothing before
     * initialize.
     */
    public static void reportNonFatalException(Throwable exception) {
        if (isInitialized()) {
            ACRA.getErrorReporter().putCustomData("Non-Fatal Exception", "True");
            ACRA.getErrorReporter().handleException(exception);
            // Removing the field right away keeps later reports, including real crashes, from
            // carrying the non-fatal marker.
            ACRA.getErrorReporter().removeCustomData("Non-Fatal Exception");
            sendException(exception, com.Allabex.AllabexMaps.getAppContext(), Thread.currentThread(), false);
        }
    }

    /**
     * Same as reportNonFatalException, but ACRA's handleSilentException sends the report without
     * prompting the user.
     */
    public static void reportNonFatalExceptionSilently(Throwable exception) {
        if (isInitialized()) {
            ACRA.getErrorReporter().putCustomData("Non-Fatal Exception", "True");
            ACRA.getErrorReporter().handleSilentException(exception);
            ACRA.getErrorReporter().removeCustomData("Non-Fatal Exception");
            sendException(exception, com.Allabex.AllabexMaps.getAppContext(), Thread.currentThread(), false);
        }
    }


    /**
     * StandardExceptionParser builds the hit description from the thread name and throwable, and
     * dispatchLocalHits sends it at once. This matters on the fatal path, where the process may
     * end before a scheduled dispatch.
     */
    private static void sendException(Throwable throwable, Context context, Thread thread, boolean fatal) {
        if (initialized && tracker != null) {
            ExceptionParser exceptionParser = new StandardExceptionParser(context, null);
            HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();
            exceptionBuilder.setDescription(exceptionParser.getDescription(thread.getName(), throwable));
            exceptionBuilder.setFatal(fatal);

            tracker.send(exceptionBuilder.build());
            GoogleAnalytics.getInstance(context).dispatchLocalHits();
        }
    }

    private static void handleUncaughtException(
            Context appContext,
            Thread.UncaughtExceptionHandler existingHandler,
            Thread thread,
            Throwable throwable) {
        // Sent before delegating, because the existing handler may end the process.
        sendException(throwable, appContext, thread, true);

        // Null when no default handler was set; the crash then stops here after the hit is sent.
        if (existingHandler != null) {

            Log.e("UsageReporting", "Passing on exception to existing handler");
            existingHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Sets custom dimension 1 to the license level and dimension 2 to how the license was
     * obtained; any value not listed keeps "Unknown". For example, a registered free trial gives
     * "Pro Free Trial" and "Registered".
     */
    private static void setLicenseDimensions(HitBuilders.EventBuilder eventBuilder) {
        String licenseTypeString = "Unknown";

        switch (LicensingManager.licensing().license()) {
            case PLUS:
                licenseTypeString = "Plus";
                break;
            case PRO:
                licenseTypeString = "Pro";
                break;
            case NONE:
                licenseTypeString = "None";
                break;
            case PRO_FREE_TRIAL:
                licenseTypeString = "Pro Free Trial";
                break;
        }
        eventBuilder.setCustomDimension(1, licenseTypeString);

        String registrationString = "Unknown";

        switch (LicensingManager.licensing().licenseType()) {
            case NONE:
                registrationString = "None";
                break;
            case REGISTERED:
                registrationString = "Registered";
                break;
            case SUBSCRIPTION_ON_DEVICE:
                registrationString = "In-App";
                break;
            case PURCHASED_ON_DEVICE:
                registrationString = "Purchased On Device";
                break;
        }
        eventBuilder.setCustomDimension(2, registrationString);
    }

    /**
     * Uses tracker without a null check, relying on initialize having assigned it once the flag is
     * set.
     */
    public static void reportEvent(String category, String action) {
        if (isInitialized()) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);
            eventBuilder.setAction(action);
            setLicenseDimensions(eventBuilder);

            tracker.send(eventBuilder.build());
        }
    }

    /**
     * Same as the two-argument form, plus an integer event value.
     */
    public static void reportEvent(String category, String action, int value) {
        if (isInitialized()) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);
            eventBuilder.setAction(action);
            eventBuilder.setValue(value);
            setLicenseDimensions(eventBuilder);

            tracker.send(eventBuilder.build());
        }
    }


    /**
     * Does nothing when there is no current AllabexMaps instance.
     */
    public static void dispatchNow() {
        com.Allabex.AllabexMaps allabexMapsInstance = com.Allabex.AllabexMaps.getCurrentInstance();
        if (allabexMapsInstance != null) {
            GoogleAnalytics.getInstance(allabexMapsInstance).dispatchLocalHits();
        }
    }

    /**
     * Logs a Pro license purchase as a Firebase ecommerce_purchase event.
     *
     * @param productId value sent as the transaction id
     */
    public static void reportProLicensePurchase(String productId) {
        // The bundle is filled and sent only when an instance exists.
        Bundle purchaseParams = new Bundle();
        com.Allabex.AllabexMaps allabexMapsInstance = com.Allabex.AllabexMaps.getCurrentInstance();
        if (allabexMapsInstance != null) {
            purchaseParams.putString(FirebaseAnalytics.Param.COUPON, "DEV_TEST");
            purchaseParams.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
            purchaseParams.putDouble(FirebaseAnalytics.Param.VALUE, 50.00);
            purchaseParams.putDouble(FirebaseAnalytics.Param.TAX, 0);
            purchaseParams.putString(FirebaseAnalytics.Param.TRANSACTION_ID, productId);

            FirebaseAnalytics.getInstance(allabexMapsInstance).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, purchaseParams);
        }
    }

    public static void logFirebaseEvent(String eventName, Bundle params) {
        com.Allabex.AllabexMaps allabexMapsInstance = com.Allabex.AllabexMaps.getCurrentInstance();
        if (allabexMapsInstance != null) {
            FirebaseAnalytics.getInstance(allabexMapsInstance).logEvent(eventName, params);
        }
    }

    /**
     * Passing null logs the event with no parameters.
     */
    public static void logFirebaseEvent(String eventName) {
        UsageReporting.logFirebaseEvent(eventName, null);
    }

    /**
     * Both listeners are registered with the activity, so Firebase drops them when the activity
     * stops and they are not called after that.
     */
    public static void registerDynamicLinks(Intent intent, Activity activity) {
        // Get dynamic links
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(activity, pendingDynamicLinkData -> handleDynamicLink(activity, pendingDynamicLinkData))
                .addOnFailureListener(activity, UsageReporting::logDynamicLinkFailure);
    }

    /**
     * Shows a toast for one specific link only; a null result, a result without a link, or any
     * other link is ignored.
     */
    private static void handleDynamicLink(final Activity activity, PendingDynamicLinkData pendingDynamicLinkData) {
        Uri deepLink = null;
        if (pendingDynamicLinkData != null) {
            deepLink = pendingDynamicLinkData.getLink();
        }

        if (deepLink != null) {
            if (deepLink.toString().equalsIgnoreCase("https://links.example/dynamiclinktest")) {
                Toast.makeText(activity, "Deep link received", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Failures are only logged, so a missing or broken link never interrupts the activity.
     */
    private static void logDynamicLinkFailure(Exception e) {
        Log.w("UsageReporting", "getDynamicLink:onFailure", e);
    }

}
