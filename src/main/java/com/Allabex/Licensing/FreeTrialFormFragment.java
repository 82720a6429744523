/*
 * Collects the user's details for a 30-day trial and sends them in two steps. Text watchers keep
 * three flags for the full name, organization and email, and the submit button is enabled only
 * while all three hold, so phone and address are optional. On submit, an authenticated map-store
 * user's login is saved, and sendTrialData runs off the UI thread through MapStoreAsyncTask. An OK
 * status then starts LicensingManager.startFreeTrialRequest with this fragment as its completion.
 * complete() either closes the host activity with RESULT_OK or shows an error. A non-cancellable
 * progress dialog stays open from submit until one of the two callbacks ends the attempt.
 */
package com.Allabex.Licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.Generated.LicensingServerResponse;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.MapStoreAsyncTask;
import com.Allabex.R;
import com.Allabex.UI.ValidatedClearableTextView;
import com.Allabex.Utilities.DeviceId;

import java.util.Date;

/**
 * Collect user data for the 30 day trial registration.
 */

public class FreeTrialFormFragment extends Fragment implements LicensingManager.LicensingCompletion, MapStoreAsyncTask.MapStoreTaskComplete<MapStoreErrorCodeEnum>
{
    /**
     * Bound in onViewCreated, and null until then.
     */
    private ValidatedClearableTextView fullNameInput = null;
    private ValidatedClearableTextView organizationInput = null;
    private ValidatedClearableTextView emailInput = null;
    private ValidatedClearableTextView phoneInput = null;
    private ValidatedClearableTextView addressInput = null;
    private Button submitButton = null;
    private LinearLayout errorMessageLayout = null;
    private TextView errorMessage = null;
    private ScrollView scrollView = null;

    /**
     * Updated by the text watchers and read by both updateSubmitButton and submit.
     */
    private boolean hasFullName = false;
    private boolean hasOrganization = false;
    private boolean hasEmail = false;
    /**
     * Built in submit. Both callbacks dismiss it, so they rely on submit having run first.
     */
    private android.app.AlertDialog progressDialog = null;

    /**
     * Static and therefore shared across fragment instances. submit sets it before starting the
     * task, and sendTrialData reads it on the worker thread.
     */
    private static String userLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.free_trial_form_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fullNameInput = (ValidatedClearableTextView) view.findViewById(R.id.full_name_input);
        organizationInput = (ValidatedClearableTextView) view.findViewById(R.id.organization_input);
        emailInput = (ValidatedClearableTextView) view.findViewById(R.id.email_input);
        phoneInput = (ValidatedClearableTextView) view.findViewById(R.id.phone_input);
        addressInput = (ValidatedClearableTextView) view.findViewById(R.id.address_input);
        submitButton= (Button)view.findViewById(R.id.submit_button);
        scrollView= (ScrollView)view.findViewById(R.id.scroll_view);
        errorMessageLayout= (LinearLayout)view.findViewById(R.id.error_message_layout);
        errorMessageLayout.setVisibility(View.GONE);
        errorMessage= (TextView)view.findViewById(R.id.error_message);

        MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
        // The watchers are attached only after this point, so prefilling the email does not fire
        // one. That is why the flag and checkmark are set by hand here.
        if(mapStoreInterface.IsAuthenticated()) {
            emailInput.setText(mapStoreInterface.GetAuthenticatedUserName());
            hasEmail = true;
            emailInput.setChecked(true);
        }

        fullNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field clears the flag. Any non-empty text, even a single space, sets
                // it.
                hasFullName = s.length() != 0;
                fullNameInput.setChecked(hasFullName);
                updateSubmitButton();
            }
        });

        organizationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasOrganization = s.length() != 0;
                organizationInput.setChecked(hasOrganization);
                updateSubmitButton();
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String potentialEmail = s.toString();
                // Unlike the other two fields, the email must be well formed by LicensingManager's
                // rule, not just non-empty.
                hasEmail = LicensingManager.isWellFormedEmail(potentialEmail);
                emailInput.setChecked(hasEmail);
                updateSubmitButton();
            }
        });

        submitButton.setOnClickListener((View v) -> submit(v));
        // Sets the initial state. The button starts disabled because the name and organization
        // flags begin false, even when the email was prefilled.
        updateSubmitButton();
    }

    /**
     * Runs on the worker thread. The user login comes from the static userLogin field, not from a
     * parameter.
     */
    private static MapStoreErrorCodeEnum sendTrialData(String deviceId,String fullName,String phone,String address,String organization,MapStoreInterface mapStoreInterface) {
        MapStoreInterface mapStroeInterface = AllabexMaps.getMapStoreInterface();
        String data = String.format("SendTrialData: %s, %s, %s, %s, %s, %s ",userLogin,deviceId,fullName,phone,address,organization);
        // The map store's error code becomes the status passed to onMapStoreTaskComplete.
        MapStoreErrorCodeEnum result = mapStoreInterface.SendTrialData(userLogin,deviceId,fullName,phone,address,organization);
        return result;
    }

    @Override
    public void onMapStoreTaskComplete(MapStoreErrorCodeEnum status, Integer demTilesFinished, boolean canceled) {
        // On OK the progress dialog stays open while the licensing request runs. It sends the
        // authenticated user name, which can differ from the email field's current text.
        if(status == MapStoreErrorCodeEnum.OK) {
            UsageReporting.reportEvent("Free Trial Form", "30 day trial submitted user data");
            LicensingManager.startFreeTrialRequest(fullNameInput.getText().toString(), AllabexMaps.getMapStoreInterface().GetAuthenticatedUserName(), phoneInput.getText().toString(), addressInput.getText().toString(), organizationInput.getText().toString(),this);
        }
        else {
            // On failure the dialog is closed and the button re-enabled so the user can retry.
            // INTERNALSERVERERROR gets the error_getting_trial text, and every other status gets
            // registration_failed_description.
            progressDialog.dismiss();
            submitButton.setEnabled(true);
            errorMessageLayout.setVisibility(View.VISIBLE);

            String errorMessageString = "";
            if(status == MapStoreErrorCodeEnum.INTERNALSERVERERROR) {
                UsageReporting.reportEvent("Free Trial Form", "30 day trial failed to submit user data.");
                FragmentActivity activity = getActivity();
                Resources resources =  activity.getResources();
                String appName = resources.getString(R.string.error_getting_trial);
                errorMessageString = appName;
                errorMessage.setText(errorMessageString);
            } else {
                errorMessage.setText(R.string.registration_failed_description);
            }
            // Scrolls back to the top of the form after the error layout is shown.
            scrollView.smoothScrollTo(0,0);
        }
    }

    @Override
    public void complete(LicensingServerResponse response) {
        // Runs for every response, so the dialog closes and the button becomes usable again before
        // the error is handled.
        progressDialog.dismiss();
        submitButton.setEnabled(true);
        switch (response.getError()) {
            case NONE:
                UsageReporting.reportEvent("Free Trial Form","30 day trial retrieved code");
                //The user has been approved for a free trial
                long expiryDate = LicensingManager.getExpiryDate().getTime();
                //set the persistent snooze to the trial expiry date
                LicensingUtils.setNextReminderDate(expiryDate, getActivity());
                // Replaces the RESULT_CANCELED default that FreeTrialFormActivity sets, so its
                // caller sees the trial as granted.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case SERVER_ERROR:
            // SERVER_ERROR and UNKNOWN share the free_trial_expired message. Error values not
            // listed here only close the dialog and re-enable the button.
            case UNKNOWN:{
                Log.e("FreeTrialForm","30 Day Trial Failed: "+response.getError().toString()+": "+response.getErrorMessage());
                UsageReporting.reportEvent("Free Trial Form","30 day trial attempted and failed");
                errorMessageLayout.setVisibility(View.VISIBLE);
                String errorMessageString = getActivity().getString(R.string.free_trial_expired);
                errorMessage.setText(errorMessageString);
                scrollView.smoothScrollTo(0,0);
            }
            break;
            case COULD_NOT_CONNECT_TO_SERVER:{
                Log.e("FreeTrialForm","30 Day Trial Failed Couldnt connect to server: "+response.getErrorMessage());
                UsageReporting.reportEvent("Free Trial Form","30 day trial could not connect to server");
                errorMessageLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(getActivity().getString(R.string.could_not_connect_to_licensing_server_));
                scrollView.smoothScrollTo(0,0);

            }
        }
    }

    private void updateSubmitButton() {
        // All three flags are required. Phone and address are never checked.
        boolean enabled = hasEmail && hasFullName && hasOrganization;
        submitButton.setEnabled(enabled);
    }

    private void submit(View view) {
        //Only submit when all required fields are valid
        if(hasEmail && hasFullName && hasOrganization){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(R.string.registering_subscription);
            // Non-cancellable, so the user cannot dismiss it while a request is pending. Only the
            // callbacks or the login-failure branch close it.
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();

            MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
            if(mapStoreInterface.IsAuthenticated()) {
                // The saved login is the email field's text, stored both in default preferences
                // under MAP_STORE_USER_LOGIN and in the static field that sendTrialData reads.
                userLogin = emailInput.getText().toString();
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                defaultPreferences.edit().putString("MAP_STORE_USER_LOGIN", userLogin).apply();
                String deviceId = DeviceId.getDeviceId(getActivity());

                final String fullName =fullNameInput.getText().toString();
                final String phone = phoneInput.getText().toString();
                final String address = addressInput.getText().toString();
                final String org = organizationInput.getText().toString();

                MapStoreAsyncTask<MapStoreErrorCodeEnum> mapStoreAsyncTask = new MapStoreAsyncTask<>(
                        () -> sendTrialData(deviceId, fullName, phone, address, org, mapStoreInterface), FreeTrialFormFragment.this);
                // The thread-pool executor lets this task run in parallel with other AsyncTasks
                // instead of waiting in the default serial queue.
                mapStoreAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Disabled until a callback re-enables it, which blocks a second submission while
                // the first is pending.
                submitButton.setEnabled(false);
            } else {
                // Without map-store authentication nothing is sent. The dialog closes at once and
                // the must_be_logged_in_for_trial message is shown.
                progressDialog.dismiss();
                String errorMessageString = "";
                FragmentActivity activity = getActivity();
                Resources resources =  activity.getResources();
                String appName = resources.getString(R.string.must_be_logged_in_for_trial);
                errorMessageString = appName;
                errorMessageLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(errorMessageString);
                scrollView.smoothScrollTo(0,0);
            }
        }
    }
}
