/*
 * Wraps a single generated Licensing service behind static helpers, so the rest of the app can
 * query license state and start licensing server calls. A static initializer builds the one
 * LicensingManager when the class loads. Building it opens the secure key-value storage and
 * creates the service against the staging or production server, chosen by a stored preference.
 * Each request helper wraps one service call in an AsyncTask subclass, starts it on the shared
 * thread pool and hands the response to an optional completion. Licensing changes reported by the
 * service are rebroadcast locally as LICENSING_CHANGED intents.
 */
package com.Allabex.Licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.Generated.License;
import com.Allabex.Licensing.Generated.Licensing;
import com.Allabex.Licensing.Generated.LicensingCallback;
import com.Allabex.Licensing.Generated.LicensingServerResponse;
import com.Allabex.Shared.Generated.KeyValueStorage;
import com.Allabex.Shared.SecurityKeyValueStorageImpl;
import com.Allabex.Utilities.DeviceId;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class LicensingManager {

    /**
     * Action string of the local broadcast sent whenever the service reports a licensing change;
     * receivers register for this exact value.
     */
    public static final String LICENSING_CHANGED = "LICENSING_CHANGED";

    private final KeyValueStorage keyValueStorage;
    /**
     * Not final because switchToStagingServer replaces it by running initLicensing again; anyone
     * who kept the object returned earlier by licensing() still holds the previous instance.
     */
    private Licensing licenseService;

    /**
     * Created eagerly, so the first use of any static member builds the service; AllabexMaps must
     * already supply an app context and a current instance at that point.
     */
    private static final LicensingManager instance;
    static {
        instance = new LicensingManager();
    }
    
    public static Licensing licensing() {
        return instance.licenseService;
    }

    /**
     * A zero or negative expiry means none is set and yields null; otherwise seconds become
     * milliseconds, e.g. 1,700,000,000 becomes a Date of 1,700,000,000,000 ms.
     */
    static Date getExpiryDate() {
        long expiry = instance.licenseService.expiry();
        if (expiry <= 0) {
            return null;
        }
        // expiry is given in seconds
        return new Date(expiry * 1000);
    }

    /**
     * The task starts before returning, so the returned request is only a handle; the captured
     * arguments reach the service unchanged on a worker thread.
     */
    static LicensingServerRequest registerLicenseRequest(final String licenseCode, final String email, final String name, final String organization, final String address, final String phone, final String country, LicensingCompletion completion) {
        LicensingServerRequest licensingServerRequest = new LicensingServerRequest(completion) {
            @Override
            protected final LicensingServerResponse sendRequest() {
                return LicensingManager.licensing().registerLicense(licenseCode, email, name, organization, address, phone, country);
            }
        };
        licensingServerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return licensingServerRequest;
    }

    /**
     * Passing true asks the service to drop the registration without contacting the server; the
     * preferences screen uses this for forced deregistration.
     */
    static LicensingServerRequest deregisterLicenseRequest(final boolean deregisterWithoutServer, LicensingCompletion completion) {
        LicensingServerRequest licensingServerRequest = new LicensingServerRequest(completion) {
            @Override
            protected final LicensingServerResponse sendRequest() {
                return LicensingManager.licensing().deregisterLicense(deregisterWithoutServer);
            }
        };
        licensingServerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return licensingServerRequest;
    }

    static LicensingServerRequest checkRegistrationRequest(LicensingCompletion completion) {
        LicensingServerRequest licensingServerRequest = new LicensingServerRequest(completion) {
            @Override
            protected final LicensingServerResponse sendRequest() {
                return LicensingManager.licensing().checkRegisteredLicense();
            }
        };
        licensingServerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return licensingServerRequest;
    }

    static LicensingServerRequest checkForExistingLicenseRequest(final String licenseCode, final String email, final String name, final String organization, final String country, LicensingCompletion completion) {
        LicensingServerRequest licensingServerRequest = new LicensingServerRequest(completion) {
            @Override
            protected final LicensingServerResponse sendRequest() {
                return LicensingManager.licensing().checkForExistingLicense(licenseCode, email, name, organization, country);
            }
        };
        licensingServerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return licensingServerRequest;
    }

    /**
     * This is the only request built with a null completion, so onPostExecute discards its
     * response and the result is reachable only through the returned task.
     */
    static LicensingServerRequest buyLicenseRequest(final License license, final String name, final String email, final String address, final String city, final String state, final String zip, final String country, final String phone) {
        LicensingServerRequest licensingServerRequest = new LicensingServerRequest(null) {
            @Override
            protected final LicensingServerResponse sendRequest() {
                return LicensingManager.licensing().buyLicense(license, name, email, address, city, state, zip, country, phone);
            }
        };
        licensingServerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return licensingServerRequest;
    }

    static LicensingServerRequest startFreeTrialRequest(final String name, final String email, final String organization, final String country, final String phone, LicensingCompletion completion) {
        LicensingServerRequest licensingServerRequest = new LicensingServerRequest(completion) {
            @Override
            protected final LicensingServerResponse sendRequest() {
                return LicensingManager.licensing().startFreeTrial(name, email, organization, country, phone);
            }
        };
        licensingServerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return licensingServerRequest;
    }

    /**
     * Same test as isProLicense: a valid PRO license or a valid PRO free trial.
     */
    public static boolean canUseShapeFiles() {
        return licensing().hasValidLicense(License.PRO) ||
                licensing().hasValidLicense(License.PRO_FREE_TRIAL);
    }

    /**
     * Compares only the license tier against NONE and does not call hasValidLicense, so it can
     * return true where hasValidLicense returns false.
     */
    public static boolean isLicensed() {
        return licensing().license() != License.NONE;
    }

    public static boolean isProLicense() {
        return licensing().hasValidLicense(License.PRO) ||
                licensing().hasValidLicense(License.PRO_FREE_TRIAL);
    }

    public static boolean canImportProIcons() {
        return isProLicense();
    }

    public static boolean canUsePlacemarkAveraging() {
        return isProLicense();
    }

    public static int getMaxLayerGeofenceCount() {
        return licensing().getMaxGeofenceLayerCount();
    }

    public static int getMaxIndividualGeofenceCount() {
        return licensing().getMaxIndividualGeofencesCount();
    }

    public static boolean getAllowGlobalGeofences() {
        return licensing().getAllowGlobalGeofences();
    }

    public static boolean getAllowMapGeofences() {
        return licensing().getAllowMapGeofences();
    }

    /**
     * Accepts any of the three paid tiers; unlike isProLicense, a valid PLUS license also counts.
     */
    public static boolean hasValidLicense() {
        return licensing().hasValidLicense(License.PRO) ||
                licensing().hasValidLicense(License.PRO_FREE_TRIAL) ||
                licensing().hasValidLicense(License.PLUS);
    }

    public static boolean isWellFormedLicenseCode(String licenseCode) {
        return Licensing.isWellFormedLicenseCode(licenseCode);
    }

    public static boolean isWellFormedEmail(String email) {
        return Licensing.isWellFormedEmail(email);
    }

    static boolean isNotificationExpirationDisabled() {
        return licensing().notificationExpirationDisabled();
    }

    /**
     * Only the Yes button switches servers, and nothing in this class clears the stored flag
     * afterwards.
     */
    public static void setToStaging(Activity currentActivity) {
        new AlertDialog.Builder(currentActivity).setCancelable(true).setMessage(
                "Are you sure you want to switch to the staging licensing server? If you do you will need to reinstall to get back to production."
        ).setNegativeButton("No", null).setPositiveButton("Yes", (dialog, which) -> switchToStagingServer(dialog, which)).create().show();
    }

    /**
     * Read by initLicensing to pick the server and by the preferences screen to label staging
     * mode; a missing value means production.
     */
    static boolean isUsingStagingServer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());
        return prefs.getBoolean("UseStagingLicensingServer", false);
    }

    /**
     * Forwards each change reported by the service as a LICENSING_CHANGED broadcast through the
     * app-wide LocalBroadcastManager.
     */
    private final LicensingCallback licensingCallback = new LicensingCallback() {
        @Override
        public void licensingChanged() {
            Intent intent = new Intent(LICENSING_CHANGED);
            LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(intent);
        }
    };

    /**
     * Storage must be assigned before initLicensing, because the service is created with it.
     */
    private LicensingManager() {
        keyValueStorage = SecurityKeyValueStorageImpl.getInstance(AllabexMaps.getAppContext());
        initLicensing();
    }

    /**
     * Builds a fresh service on each call: once from the constructor and again after a switch to
     * staging.
     */
    private void initLicensing() {
        ArrayList<String> headers = AllabexMaps.getRequestHeaders();
        File log = AllabexMaps.getCurrentInstance().getLoggingFolder();
        String licensingServerUrl = LicensingManager.isUsingStagingServer() ? "https://ss-staging.licensing.example" :
                "https://subscription.licensing.example";
        licenseService = Licensing.create(licensingServerUrl, DeviceId.getDeviceId(AllabexMaps.getAppContext()),
                DeviceId.getDeviceName(), "GooglePlay", "com.allabex.pro.oneyear",
                "com.allabex.plus.oneyear", this.keyValueStorage, licensingCallback,
                headers, log.getAbsolutePath());
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so the
     * initLicensing call below already sees the staging flag.
     */
    private static void switchToStagingServer(DialogInterface dialog, int i) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("UseStagingLicensingServer", true);
        editor.apply();
        instance.initLicensing();
    }

    /**
     * Receives the server response on the main thread, from onPostExecute.
     */
    interface LicensingCompletion {
        void complete(LicensingServerResponse result);
    }

    /**
     * Raw AsyncTask: doInBackground runs the blocking sendRequest on a worker thread, and
     * onPostExecute casts the result back to LicensingServerResponse.
     */
    abstract static class LicensingServerRequest extends AsyncTask {
        private final LicensingCompletion completion;

        @Override
        protected void onPostExecute(Object result) {
            LicensingServerResponse response = (LicensingServerResponse) result;
            // A null completion makes the request fire-and-forget, as with buyLicenseRequest.
            if (completion != null) {
                completion.complete(response);
            }
        }

        LicensingServerRequest(LicensingCompletion completion) {
            this.completion = completion;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest();
        }

        /**
         * Each anonymous subclass implements this as exactly one blocking service call.
         */
        protected abstract LicensingServerResponse sendRequest();
    }
}
