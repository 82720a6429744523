/*
 * Signs a user in to the map store from an email and password form. Text watchers on both fields
 * update emailValid and call refreshLoginState, which enables the login button only when the
 * trimmed email is well formed and the password is non-empty. The button or the enter key runs
 * attemptLogin. It saves the email to default shared preferences, where it prefills the next
 * visit, and starts a MapStoreAsyncTask that calls SignIn off the main thread. The outcome returns
 * through onMapStoreTaskComplete. The hosting activity must implement LoginEventListener: it is
 * attached in onResume and cleared in onPause, and a result arriving in between is kept in
 * pendingResult and replayed on resume.
 */
package com.Allabex.NativeMapStore;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.Allabex.ClearableEditText;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;
import com.Allabex.UI.ValidatedClearableTextView;
import com.Allabex.Utilities.DeviceId;
import com.Allabex.Utilities.EventUtils;
import com.Allabex.Utilities.NetworkUtils;

/**
 * Implements the task-complete callback so the background sign-in task can hand its
 * MapStoreErrorCodeEnum straight back to this fragment.
 */
public class AccountLoginFragment extends Fragment implements MapStoreAsyncTask.MapStoreTaskComplete<MapStoreErrorCodeEnum> {
    /**
     * Null before onResume and again after onPause; onMapStoreTaskComplete treats null as the sign
     * that the fragment is paused.
     */
    private LoginEventListener loginEventListener = null;
    private ClearableEditText passwordInput = null;
    private ValidatedClearableTextView emailInput = null;
    private LinearLayout errorMessageLayout = null;
    private TextView errorMessage = null;
    private Button loginButton = null;
    private TextView warningField = null;
    private ProgressBar progressBar = null;

    /**
     * Recomputed on every email edit; attemptLogin and refreshLoginState both read this flag
     * instead of validating again.
     */
    private boolean emailValid = false;

    // listener interface for events occurring on this page
    interface LoginEventListener {
        void onLoginComplete();
        void onRegisterForAccount();
        void onForgotPassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mapstore_account_login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // The error banner and its text are looked up through the activity rather than this
        // fragment's view, so they must already be in the activity's view hierarchy when this
        // runs.
        errorMessageLayout = (LinearLayout)getActivity().findViewById(R.id.error_message_layout);
        errorMessageLayout.setVisibility(View.GONE);
        errorMessage = (TextView)getActivity().findViewById(R.id.error_message);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        warningField = (TextView) view.findViewById(R.id.warning_field);
        loginButton = (Button)view.findViewById(R.id.login_button);
        // Starts disabled; before any login attempt only refreshLoginState enables it.
        loginButton.setEnabled(false);

        // make sure users hits action button
        passwordInput = (ClearableEditText)view.findViewById(R.id.password);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Routes the password field's editor action to handleEditorAction, so enter in this field
        // can start a sign-in.
        passwordInput.setOnEditorActionListener((textView, i, keyEvent) -> {
            return handleEditorAction(textView, i, keyEvent);
        });
        // Any password edit re-evaluates whether the login button may be enabled.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                refreshLoginState();
            }
        });

        emailInput = (ValidatedClearableTextView)view.findViewById(R.id.email_input);
        emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed before validation, matching the trimmed value attemptLogin
                // sends, so leading or trailing spaces neither block nor reach sign-in.
                emailValid = LicensingManager.isWellFormedEmail(editable.toString().trim());
                emailInput.setChecked(emailValid);
                refreshLoginState();
            }
        });

        // set up email input to load email from user defaults
        String email = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("MAP_STORE_USER_LOGIN","");
        // setText fires the email watcher above, so the saved address is validated and the button
        // state is computed at once; an empty stored value leaves emailValid false.
        emailInput.setText(email);

        // if an email is already known, put focus on password for ease of use
        if ( ! email.isEmpty() ) {
            passwordInput.requestFocus();
        }

        TextView forgotPasswordButton = (TextView)getActivity().findViewById(R.id.forgot_password_button);
        TextView signUpButton = (TextView)getActivity().findViewById(R.id.sign_up_button);
        Button loginButton = (Button)getActivity().findViewById(R.id.login_button);

        forgotPasswordButton.setOnClickListener((v) -> {onForgotPasswordClicked(v);});
        signUpButton.setOnClickListener((v) -> {onRegisterClicked(v);});
        loginButton.setOnClickListener((v) -> {onLoginClicked(v);});
    }

    /**
     * Returns true only when the event counts as enter, which consumes it; otherwise false lets
     * the default editor action run.
     */
    private boolean handleEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // allow the user to sign in by pressing enter in the password field
        if (EventUtils.enterWasPressed(i, keyEvent)) {
            attemptLogin();
            return true;
        }

        return false;
    }

    private void onForgotPasswordClicked(View view) {
        loginEventListener.onForgotPassword();
    }

    private void onRegisterClicked(View view) {
        loginEventListener.onRegisterForAccount();
    }

    private void onLoginClicked(View view) {
        attemptLogin();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared while paused so a sign-in result arriving in the background is held by
        // onMapStoreTaskComplete until onResume.
        loginEventListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // get a reference to the listener interface
        loginEventListener = (LoginEventListener)getActivity();

        // Replays a result held by onMapStoreTaskComplete; clearing the field first means the
        // replay, which now sees a non-null listener, handles it once and does not store it again.
        if ( pendingResult != null ) {
            MapStoreErrorCodeEnum result = pendingResult;
            pendingResult = null;
            onMapStoreTaskComplete(result, null, false);
        }
    }

    /**
     * Checks emailValid again because the enter-key path reaches here even while the button is
     * disabled; the password is not checked here, so enter with an empty password still starts a
     * sign-in.
     */
    private void attemptLogin() {
        if ( ! this.emailValid ) {
            Toast.makeText(getActivity(),R.string.invalid_email_address,Toast.LENGTH_SHORT).show();
            return;
        }

        String email = emailInput.getText().toString().trim();

        // ensure that we are saving a consistent value
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // apply writes asynchronously, and the trimmed value saved here is what onViewCreated
        // prefills next time.
        sharedPreferences.edit().putString("MAP_STORE_USER_LOGIN",email).apply();

        String password = passwordInput.getText().toString();
        String deviceId = DeviceId.getDeviceId(getActivity());

        // sign in is background task
        this.mapStoreAsyncTask = new MapStoreAsyncTask<MapStoreErrorCodeEnum>(() -> signInWithMapStore(email,password,deviceId),this);
        mapStoreAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);

        // disable button until we have a result
        loginButton.setEnabled(false);
        // The progress bar stays visible until a failure branch in onMapStoreTaskComplete hides
        // it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Static, so the background task holds no reference to the fragment; it runs off the main
     * thread and returns the interface's error code unchanged.
     */
    private static MapStoreErrorCodeEnum signInWithMapStore(String username,String password,String deviceId) {
        MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
        String.format("SignIn: %s, %s, %s",username,password,deviceId);
        return mapStoreInterface.SignIn(username,password,deviceId);
    }

    private MapStoreAsyncTask<MapStoreErrorCodeEnum> mapStoreAsyncTask;

    /**
     * Holds at most one result; a second result arriving while paused overwrites the first.
     */
    private MapStoreErrorCodeEnum pendingResult = null;

    /**
     * completedTaskId and wasCancelled are not used; the replay from onResume passes null and
     * false for them.
     */
    @Override
    public void onMapStoreTaskComplete(MapStoreErrorCodeEnum result, Integer completedTaskId, boolean wasCancelled) {
        // While paused the result is held and handled again from onResume.
        if ( loginEventListener == null ) {
            pendingResult = result;
            return;
        }

        //default error message used for cases with no ErrorCode
        errorMessage.setText(getString(R.string.login_failed_description));
        switch (result) {
            // On success the progress bar and button are left unchanged, because control passes to
            // the activity through onLoginComplete.
            case OK:
                UsageReporting.reportEvent("MapStore Account Activity","User signed in");
                AnalyticEvents.Companion.reportMapStoreLogin();
                errorMessageLayout.setVisibility(View.GONE);
                loginEventListener.onLoginComplete();
                break;
            // Re-enables the form like other failures and also shows a dialog, guarded on
            // getActivity because the fragment may be detached by now.
            case TOOMANYDEVICES:
                UsageReporting.reportEvent("MapStore Account Activity","User signed in failed with too many devices");
                errorMessageLayout.setVisibility(View.VISIBLE);
                loginButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.you_have_already_used_this_account_from_the_maximum_number_o)
                            .show();
                }
                break;
            default:
                progressBar.setVisibility(View.GONE);
                errorMessageLayout.setVisibility(View.VISIBLE);

                // Failures are reported to usage analytics only while a network is available. When
                // offline, the user instead sees the no-network text in the visible banner and
                // nothing is reported.
                if (NetworkUtils.isNetworkAvailable()){
                    String message = "User signed in failed: "+result.toString();
                    UsageReporting.reportEvent("MapStore Account Activity",message);
                } else {
                    errorMessage.setText(R.string.no_network);
                }
                loginButton.setEnabled(true);
                break;
        }
    }

    /**
     * Checks run in a fixed order so only one warning shows: an invalid email wins over an empty
     * password. For example, with both fields empty the invalid-email text is shown.
     */
    private void refreshLoginState() {
        if ( ! this.emailValid ) {
            warningField.setText(getActivity().getString(R.string.invalid_email_address));
            loginButton.setEnabled(false);
            return;
        }

        if ( passwordInput.getText().toString().isEmpty() ) {
            warningField.setText(getActivity().getString(R.string.password_cant_be_empty));
            loginButton.setEnabled(false);
            return;
        }

        // everything is good
        warningField.setText("");
        loginButton.setEnabled(true);
    }
}
