/*
 * Sign-up screen for a map store account. Watchers on the email and password fields keep submit
 * enabled only while the email is well formed and the password is non-empty. Submitting opens
 * ConfirmRegistrationActivity with request code 99, and only an OK result from it starts SignUp on
 * a background MapStoreAsyncTask. The result comes back through onMapStoreTaskComplete, which
 * either notifies the hosting activity or shows a mapped error message. Because eventListener is
 * set in onResume and cleared in onPause, a result that arrives while paused is parked in
 * pendingResult and replayed on resume.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.Generated.SignUpErrorEnum;
import com.Allabex.NativeMapStore.Generated.SignUpResultsRecord;
import com.Allabex.R;
import com.Allabex.UI.ValidatedClearableTextView;
import com.Allabex.Utilities.DeviceId;
import com.Allabex.Utilities.EventUtils;

/**
 * The hosting activity must implement RegistrationEventListener, because onResume casts it to that
 * type.
 */
public class RegistrationFragment extends Fragment implements MapStoreAsyncTask.MapStoreTaskComplete<SignUpResultsRecord> {
    /**
     * Static so that the static signUp method, running on a worker thread, can read the login
     * captured just before the task starts; it also fills the success message.
     */
    private static String userLogin = "";
    private Button submitButton = null;
    private ValidatedClearableTextView emailInput = null;
    private ValidatedClearableTextView passwordInput = null;
    private LinearLayout errorMessageLayout = null;
    private TextView errorMessage = null;
    private TextView registrationDetails = null;
    private TextView warningField = null;
    private ProgressBar progressBar = null;
    /**
     * Written by the email watcher and read by the password watcher and the submit path, so both
     * watchers apply the same rule.
     */
    private boolean emailValid = false;

    interface RegistrationEventListener {
        void onRegistrationComplete();
    }

    /**
     * Non-null only between onResume and onPause, so onMapStoreTaskComplete uses it as the resumed
     * flag.
     */
    private RegistrationEventListener eventListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mapstore_registration_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registrationDetails = view.findViewById(R.id.registration_details);
        errorMessageLayout = view.findViewById(R.id.error_message_layout);
        errorMessage = view.findViewById(R.id.error_message);
        warningField = view.findViewById(R.id.warning_field);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this::onSubmitClicked);
        emailInput = view.findViewById(R.id.email_input);
        passwordInput = view.findViewById(R.id.password_input);

        // Both fields use IME_ACTION_NEXT, but only the password field has an editor action
        // listener, so enter submits only from there.
        emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setOnEditorActionListener(this::onEditorAction);

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            /**
             * Sets checked state of view when the text is valid and prevents submit button
             * when invalid
             *
             * @param editable the text to validate
             */
            @Override
            public void afterTextChanged(Editable editable) {
                String email = editable.toString();
                // Each edit re-checks the whole text. The warning names the first rule that fails,
                // email before password, so an empty password is reported only once the email is
                // valid.
                emailValid = LicensingManager.isWellFormedEmail(email);
                emailInput.setChecked(emailValid);
                if (!emailValid) {

                    warningField.setText(getActivity().getString(R.string.invalid_email_address));
                    submitButton.setEnabled(false);

                } else if (isPasswordEmpty()) {

                    warningField.setText(getActivity().getString(R.string.password_cant_be_empty));
                    submitButton.setEnabled(false);

                } else {
                    warningField.setText("");
                    submitButton.setEnabled(true);
                }
            }
        });

        // Password edits run the same checks but reuse the emailValid stored by the email watcher
        // instead of validating the email again.
        passwordInput.addTextChangedListener(new PasswordWatcher());
    }

    private void onSubmitClicked(View view) { proceedToConfirm(); }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returns true, consuming the action, only when it counts as enter; other actions fall
        // through to default handling.
        if (EventUtils.enterWasPressed(actionId, event)) {
            proceedToConfirm();
            return true;
        }
        return false;
    }

    class PasswordWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            passwordInput.setChecked(!isPasswordEmpty());
            if (!emailValid) {
                warningField.setText(getActivity().getString(R.string.invalid_email_address));
                submitButton.setEnabled(false);

            } else if (isPasswordEmpty()) {
                warningField.setText(getActivity().getString(R.string.password_cant_be_empty));
                submitButton.setEnabled(false);

            } else {
                warningField.setText("");
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared while paused so a finishing task does not call into the activity. The completion
        // handler then holds the result until the fragment resumes.
        eventListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException if the hosting activity does not implement
        // RegistrationEventListener.
        eventListener = (RegistrationEventListener) getActivity();
        if (pendingResult != null) {
            // pendingResult is cleared before the replay so the stored result is delivered once.
            SignUpResultsRecord result = pendingResult;
            pendingResult = null;
            onMapStoreTaskComplete(result, null, false);
        }
    }

    private boolean isPasswordEmpty() {
        String password = passwordInput.getText().toString();
        return password.isEmpty();
    }

    private void proceedToConfirm() {
        // Repeats the watchers' conditions because the enter key can reach this method while
        // submit is disabled.
        if (emailValid && !isPasswordEmpty()) {
            Intent confirmIntent = new Intent(getActivity(), ConfirmRegistrationActivity.class);
            confirmIntent.putExtra("USER_NAME", emailInput.getText().toString());
            confirmIntent.putExtra("AUTHENTICATION", passwordInput.getText().toString());
            // Request code 99 ties this launch to the check in onActivityResult, so both must
            // change together.
            startActivityForResult(confirmIntent, 99);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 99) {
            if(resultCode == Activity.RESULT_OK) {
                // Validity is checked again against the current field contents. On failure a toast
                // names the problem and no request is sent.
                if (emailValid && !isPasswordEmpty()) {
                    // Set before the task starts because signUp reads this static field on the
                    // worker thread.
                    userLogin = emailInput.getText().toString();

                    // The login is written to default shared preferences before the server
                    // answers, so it is stored whether or not sign-up succeeds.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("MAP_STORE_USER_LOGIN", userLogin)
                            .apply();

                    String pass = passwordInput.getText().toString();
                    String deviceId = DeviceId.getDeviceId(getActivity());
                    // pass and deviceId are captured on the UI thread. The lambda runs later on
                    // the thread pool, and this fragment receives the result as the completion
                    // callback.
                    MapStoreAsyncTask<SignUpResultsRecord> asyncTask = signUpTask =
                            new MapStoreAsyncTask<SignUpResultsRecord>(
                                    () -> signUp(pass, deviceId), this);
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    // Stays disabled until a failure result arriving while resumed enables it
                    // again.
                    submitButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    if (!emailValid) {
                        Toast.makeText(getActivity(), R.string.invalid_email_address, Toast.LENGTH_SHORT).show();
                    } else if (isPasswordEmpty()) {
                        Toast.makeText(getActivity(), R.string.empty_password_field, Toast.LENGTH_SHORT).show();
                    }
                }
             }
        }
    }

    private MapStoreAsyncTask<SignUpResultsRecord> signUpTask;
    private SignUpResultsRecord pendingResult = null;

    /**
     * Takes the login from the static userLogin rather than a parameter, so onActivityResult must
     * set it first.
     */
    private static SignUpResultsRecord signUp(String pass, String deviceId) {
        MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
        String
                msg = String.format("SignUp: %s, %s, %s ", userLogin, pass, deviceId);
        return mapStoreInterface.SignUp(userLogin, pass, deviceId);
    }

    @SuppressWarnings("IfCanBeSwitch")
    @Override
    public void onMapStoreTaskComplete(SignUpResultsRecord result, Integer completedTaskId, boolean cancelled) {
        // Paused but still attached: keep the result for onResume. A detached fragment falls
        // through, so reporting and toasts still run, but the isAdded checks below skip the view
        // updates.
        if (eventListener == null && isAdded()) {
            pendingResult = result;
            return;
        }
        // Assumes result and its error code are non-null.
        Log.i("RegistrationFragment", "Registration Complete: result=" + result.getSuccess() + ", code=" + result.getErrorCode().toString());
        SignUpErrorEnum errorCodes = result.getErrorCode();

        // A success flag overrides any error code returned, so the switch takes the OK branch.
        if (result.getSuccess()) {
            errorCodes = SignUpErrorEnum.ERROR_OK;
        }

        Context context = AllabexMaps.getAppContext();

        // Generic failure text, replaced below by a specific message for each known error code.
        String errorCodesMessage = context.getString(R.string.registration_failed_description);

        switch (errorCodes) {
            case ERROR_OK:
                UsageReporting.reportEvent("MapStore Account Activity", "User registered");
                AnalyticEvents.Companion.reportRegisterForAccount();

                if (eventListener != null && isAdded()) {
                    // The activity is told only while the fragment is both resumed and attached.
                    eventListener.onRegistrationComplete();
                }
                // Uses the application context so the toast still shows if the fragment has been
                // detached; userLogin fills the format argument.
                String message = String.format(AllabexMaps.getAppContext().getString(R.string.registration_complete), userLogin);
                Toast.makeText(AllabexMaps.getAppContext(), message, Toast.LENGTH_LONG).show();
                break;

            case ERROR_EMAIL_IS_EMPTY:
                errorCodesMessage = context.getString(R.string.email_cant_be_empty);
                break;

            case ERROR_EMAIL_IS_NOT_VALID:
                errorCodesMessage = context.getString(R.string.invalid_email_address);
                break;

            case ERROR_PASSWORD_IS_EMPTY:
                errorCodesMessage = context.getString(R.string.password_cant_be_empty);
                break;

            case ERROR_EMAIL_LENGTH:
                errorCodesMessage = context.getString(R.string.email_too_long);
                break;

            case ERROR_PASSWORD_LENGTH:
                errorCodesMessage = context.getString(R.string.password_too_short);
                break;

            case ERROR_USER_ALREADY_EXISTS:
                errorCodesMessage = context.getString(R.string.registration_failed_user_exists);
                break;

            case ERROR_USER_ALREADY_LOGGED_IN:
                errorCodesMessage = context.getString(R.string.registration_failed_user_logged_in_already);
                break;

            case ERROR_INTERNAL:
                errorCodesMessage = context.getString(R.string.server_error);
                break;

            default:
                errorCodesMessage = context.getString(R.string.registration_failed_description);
                break;
        }

        // On failure the message text is set only while attached. The layout swap and re-enabling
        // submit also need the fragment to be resumed; a result that arrives while paused is
        // handled on resume.
        if (errorCodes != SignUpErrorEnum.ERROR_OK) {
            // The event label ends with the enum name, e.g. ERROR_USER_ALREADY_EXISTS.
            UsageReporting.reportEvent("MapStore Account Activity", "User registered failed: " + errorCodes.toString());

            if (isAdded()) {
                errorMessage.setText(errorCodesMessage);

                // remove the registration details
                if (eventListener != null) {
                    // Shows the error area in place of the registration description and lets the
                    // user submit again.
                    errorMessageLayout.setVisibility(View.VISIBLE);
                    registrationDetails.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }

            }
        }
    }
}
