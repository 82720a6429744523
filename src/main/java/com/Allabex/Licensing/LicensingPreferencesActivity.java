/*
 * Shows the current license's details and offers subscription actions on a settings screen. The
 * activity hosts LicensingPreferencesFragment and fills a text view with the tier, identity
 * fields, expiry and, in some configurations, a support id. The support id is read from shared
 * preferences and fetched through the map store when it is empty and the fetch flag is set. The
 * fragment adds actions chosen by license type: copy subscription id, deregister, and either a
 * server-checked subscription update or the upgrade screen. Deregistration and update use
 * LicensingManager's async requests, whose completions show dialogs, refresh the details or finish
 * the activity, depending on the response error.
 */
package com.Allabex.Licensing;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.Generated.License;
import com.Allabex.Licensing.Generated.LicenseType;
import com.Allabex.Licensing.Generated.LicensingServerResponse;
import com.Allabex.NativeMapStore.MapStoreAsyncTask;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.ConfigurationUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LicensingPreferencesActivity extends AllabexMapsActionBarActivity {

    // Set by the fragment; allows one fetch of the support id when none is stored yet
    private static boolean supportIdFetchPending;

    public LicensingPreferencesActivity() {
        super(R.layout.licensing_preferences_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment supplies the action preferences; the details text is filled directly by the
        // activity on the next line.
        getFragmentManager().beginTransaction().add(R.id.settings_content, new LicensingPreferencesFragment()).commit();
        showLicenseDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and the Up arrow both simply finish this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Rebuilds the whole details text on every call, which is why it also serves as the refresh
     * after a support id arrives or an update succeeds; does nothing if the layout has no
     * license_details view.
     */
    private void showLicenseDetails() {
        TextView licenseDetailsView = (TextView) findViewById(R.id.license_details);

        if (licenseDetailsView != null) {
            ArrayList<String> details = new ArrayList();

            // Only the three paid tiers add a title line; NONE and any other value add nothing.
            switch (LicensingManager.licensing().license()) {
                case PLUS:
                    details.add(getResources().getString(R.string.unlocked_map_imports));
                    break;
                case PRO:
                    details.add(getResources().getString(R.string.allabex_maps_pro));
                    break;
                case PRO_FREE_TRIAL:
                    details.add(getString(R.string.pro_free_trial));
                    break;
                default:
                    break;
            }

            // Consumer-account configurations show the license code and the email; the others show
            // a support id in place of the email.
            if (ConfigurationUtils.shouldShowConsumerAccountDetails()) {
                details.add(LicensingManager.licensing().licenseCode());
            }

            details.add(String.format(getResources().getString(R.string.name__), LicensingManager.licensing().userName()));
            details.add(String.format(getResources().getString(R.string.organization_template), LicensingManager.licensing().organization()));

            if (ConfigurationUtils.shouldShowConsumerAccountDetails()) {
                details.add(String.format(getResources().getString(R.string.email__), LicensingManager.licensing().userEmail()));
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // An empty default means no id is stored yet; the empty id is still shown until
                // onSupportIdFetched stores a value and calls this method again.
                String supportId = prefs.getString("SUPPORT_ID", "");
                if (supportId.isEmpty() && supportIdFetchPending) {
                    fetchSupportId();
                }
                details.add(String.format(getResources().getString(R.string.support_id), supportId));
            }

            Date expiryDate = LicensingManager.getExpiryDate();
            if (expiryDate != null) {
                String formattedDate = DateFormat.getDateTimeInstance().format(expiryDate);

                // Compared with the current time, so an expiry one hour in the past uses the
                // expired template and one in the future uses the expires template.
                if (expiryDate.before(new Date())) {
                    details.add(String.format(getResources().getString(R.string.expired__), formattedDate));
                } else {
                    details.add(String.format(getResources().getString(R.string.expires__), formattedDate));
                }
            } else {
                // With no expiry the problem is only logged, and no expiry line is shown.
                Log.e("LicensingPreferences", "No expiry date on license?");
            }

            if (LicensingManager.isUsingStagingServer()) {
                details.add("<<<<< STAGING >>>>>");
            }

            licenseDetailsView.setText(TextUtils.join("\n", details));
        }
    }

    private void fetchSupportId() {
        // The first lambda runs getSupportId through the map store task; the second receives the
        // id, a result code and a cancel flag.
        MapStoreAsyncTask<String> fetchSupportIdTask = new MapStoreAsyncTask<>(() -> getSupportId(), (s, integer, cancelled) -> onSupportIdFetched(s, integer, cancelled));
        fetchSupportIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private static String getSupportId() {
        return AllabexMaps.getMapStoreInterface().GetSupportId();
    }

    /**
     * resultCode and canceled are not consulted; the flag is cleared before redrawing so that
     * showLicenseDetails does not start another fetch.
     */
    private void onSupportIdFetched(String supportId, Integer resultCode, boolean canceled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("SUPPORT_ID", supportId).apply();
        supportIdFetchPending = false;
        showLicenseDetails();
    }

    public static class LicensingPreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Allows a support id fetch the next time the details are shown, if no id is stored
            // yet.
            supportIdFetchPending = true;

            addPreferencesFromResource(R.xml.licensing_preferences_fragment);

            // REGISTERED licenses get a server-checked update action; PURCHASED_ON_DEVICE licenses
            // get the upgrade screen, but only once the license has expired.
            LicenseType licenseType = LicensingManager.licensing().licenseType();
            switch (licenseType) {
                case REGISTERED:
                    // When this configuration check fails, a registered license gets no actions at
                    // all.
                    if (ConfigurationUtils.shouldShowRegistrationOptions()) {
                        addCopySubscriptionIdPreference();
                        addDeregisterPreference();
                        Preference updateSubscription = new Preference(getActivity());
                        updateSubscription.setTitle(R.string.update_subscription);
                        updateSubscription.setOnPreferenceClickListener(this::startSubscriptionUpdate);
                        getPreferenceScreen().addPreference(updateSubscription);
                    }
                    break;
                case PURCHASED_ON_DEVICE:
                    // Copy and deregister appear only for a currently valid PLUS or PRO license; a
                    // PRO free trial does not qualify here.
                    if (LicensingManager.licensing().hasValidLicense(License.PLUS) ||
                            LicensingManager.licensing().hasValidLicense(License.PRO)) {
                        addCopySubscriptionIdPreference();
                        addDeregisterPreference();
                    }
                    if (LicensingUtils.isLicenseExpired()) {
                        Preference openUpgradeScreen = new Preference(getActivity());
                        openUpgradeScreen.setTitle(R.string.update_subscription);
                        openUpgradeScreen.setOnPreferenceClickListener(this::openUpgradeScreen);
                        getPreferenceScreen().addPreference(openUpgradeScreen);
                    }
                    break;
                default:
                    Log.e("LicensingPreferences", "No licenseType is NONE or unknown");
                    break;
            }
        }

        private void addDeregisterPreference() {
            Preference deregisterLicense = new Preference(getActivity());
            deregisterLicense.setTitle(R.string.deregister_subscription);
            deregisterLicense.setOnPreferenceClickListener(this::confirmDeregister);
            getPreferenceScreen().addPreference(deregisterLicense);
        }

        private void addCopySubscriptionIdPreference() {
            Preference copySubscriptionId = new Preference(getActivity());
            copySubscriptionId.setTitle(getString(R.string.subscription_id));
            // Read once when the preference is built, so both the summary and the copied value
            // stay as they were even if the license changes while the screen is open.
            String subscriptionId = LicensingManager.licensing().licenseCode();
            copySubscriptionId.setSummary(String.format(getString(R.string.click_to_copy_subscription_id), subscriptionId));
            copySubscriptionId.setOnPreferenceClickListener(v -> {
                return copySubscriptionId(subscriptionId, v);
            });
            getPreferenceScreen().addPreference(copySubscriptionId);
        }

        private boolean copySubscriptionId(String subscriptionId, Preference v) {
            // Returning true marks the click as handled.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.subscription_id), subscriptionId);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), R.string.subscription_id_copied, Toast.LENGTH_SHORT).show();
            return true;
        }

        private boolean openUpgradeScreen(Preference v) {
            Intent intent = new Intent(getActivity(), UpgradeActivity.class);
            startActivity(intent);
            return true;
        }

        /**
         * The first attempt always goes through the server; on failure onDeregisterResponse offers
         * to force it.
         */
        private void deregisterOnConfirm(DialogInterface dialog, int which) {
            LicensingManager.deregisterLicenseRequest(false, response -> onDeregisterResponse(response));
        }

        private void onDeregisterResponse(LicensingServerResponse response) {
            // The response can arrive after the fragment has detached; returning early avoids
            // using a null activity.
            if (getActivity() == null) {
                return;
            }
            String message = "";
            // Success closes the screen; each listed error picks a base message, and an unlisted
            // error leaves it empty, so only the server text and the retry hint remain.
            switch (response.getError()) {
                case NONE:
                    getActivity().finish();
                    return;
                case COULD_NOT_CONNECT_TO_SERVER:
                    message = getActivity().getResources().getString(R.string.could_not_connect_to_licensing_server_);
                    break;
                case UNKNOWN:
                case SERVER_ERROR:
                    message = getActivity().getResources().getString(R.string.could_not_deregister_subscription_);
                    break;
                default:
                    break;
            }
            // Server text follows a blank line, so a connection failure with server text produces:
            // base message, blank line, server text, blank line, retry hint.
            if (!response.getErrorMessage().isEmpty()) {
                message += "\n\n" + response.getErrorMessage();
            }
            message += "\n\n" + getActivity().getResources().getString(R.string.you_may_wait_a_moment_and__);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(message);
            alertBuilder.setNegativeButton(R.string.wait, null);
            // Force repeats the deregistration with deregisterWithoutServer set to true.
            alertBuilder.setPositiveButton(R.string.force, (dialog, which) -> forceDeregister(dialog, which));
            alertBuilder.create().show();
        }

        private void forceDeregister(DialogInterface dialog, int which) {
            LicensingManager.deregisterLicenseRequest(true, response -> onForceDeregisterResponse(response));
        }

        /**
         * The response is not inspected; the screen closes whenever the forced request completes.
         */
        private void onForceDeregisterResponse(LicensingServerResponse response) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        
        /**
         * Starting the check from the show listener means the non-cancelable progress dialog is on
         * screen before the request begins.
         */
        private void onUpdateDialogShown(AlertDialog dialog, DialogInterface dialogInterface) {
            LicensingManager.checkRegistrationRequest(response -> onUpdateResponse(dialog, response));
        }

        private void onUpdateResponse(AlertDialog dialog, LicensingServerResponse response) {
            // The progress dialog is dismissed before the activity check, so it closes even when
            // the activity is gone.
            dialog.dismiss();

            LicensingPreferencesActivity licensingPreferencesActivity = (LicensingPreferencesActivity) getActivity();
            if (licensingPreferencesActivity == null) {
                return;
            }

            boolean licenseUpdated = false;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(licensingPreferencesActivity);
            // Success refreshes the details in place; LICENSE_REMOVED sets licenseUpdated so that
            // OK closes the screen; with no default branch, an unlisted error leaves the message
            // unset.
            switch (response.getError()) {
                case NONE:
                    alertBuilder.setMessage(R.string.subscription_updated);
                    licensingPreferencesActivity.showLicenseDetails();
                    break;
                case COULD_NOT_CONNECT_TO_SERVER:
                    alertBuilder.setMessage(R.string.could_not_connect_to_licensing_server_);
                    break;
                case LICENSE_REMOVED:
                    // Prefers the server's own text and falls back to the generic removal message
                    // when it is null or empty.
                    if (response.getErrorMessage() == null || response.getErrorMessage().isEmpty()) {
                        alertBuilder.setMessage(R.string.the_subscription_has_been_removed);
                    } else {
                        alertBuilder.setMessage(response.getErrorMessage());
                    }
                    licenseUpdated = true;
                    break;
                case UNKNOWN:
                case SERVER_ERROR:
                    String message = licensingPreferencesActivity.getString(R.string.could_not_update_subscription__);
                    if (!response.getErrorMessage().isEmpty()) {
                        message += "\n\n" + response.getErrorMessage();
                    }
                    alertBuilder.setMessage(message);
            }

            if (licenseUpdated) {
                alertBuilder.setPositiveButton(R.string.ok, (dialog2, which) -> finishOnConfirm(dialog2, which));
            } else {
                alertBuilder.setPositiveButton(R.string.ok, null);
            }
            alertBuilder.create().show();
        }

        /**
         * Wired only for the LICENSE_REMOVED case.
         */
        private void finishOnConfirm(DialogInterface dialog, int which) {
            getActivity().finish();
        }

        /**
         * Nothing is sent until the user presses Deregister in this dialog; Cancel just closes it.
         */
        private boolean confirmDeregister(final Preference preference) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.are_you_sure);
            alertBuilder.setMessage(R.string.once_this_device_is_deregistered_);
            alertBuilder.setNegativeButton(R.string.cancel, null);
            alertBuilder.setPositiveButton(R.string.deregister, (dialog, which) -> deregisterOnConfirm(dialog, which));
            alertBuilder.create().show();

            return true;
        }

        /**
         * Records a usage event, then shows a dialog that cannot be cancelled; it stays until
         * onUpdateResponse dismisses it when the check completes.
         */
        private boolean startSubscriptionUpdate(final Preference preference) {
            UsageReporting.reportEvent("License Details Screen", "Checked license");

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(R.string.updating_subscription___);
            alertBuilder.setCancelable(false);
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.setOnShowListener(dialogInterface -> onUpdateDialogShown(alertDialog, dialogInterface));
            alertDialog.show();

            return true;
        }


    }
}
