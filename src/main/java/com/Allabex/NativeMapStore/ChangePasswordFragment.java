/*
 * Lets a signed-in user change their password. Three masked fields are checked on every edit, and
 * submit is enabled only when all three are filled and the new and confirm entries match.
 * Submitting, by button or by the keyboard action on the confirm field, runs
 * signInAndChangePassword on the thread pool through MapStoreAsyncTask, which reports back to
 * onMapStoreTaskComplete. A result that lands while the fragment is paused is held in
 * pendingResult and replayed from onResume, where the host activity, which must implement
 * ChangePasswordEventListener, becomes the listener.
 */
package com.Allabex.NativeMapStore;

import android.os.AsyncTask;
import android.os.Bundle;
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

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;
import com.Allabex.UI.ValidatedClearableTextView;
import com.Allabex.Utilities.DeviceId;
import com.Allabex.Utilities.EventUtils;

/**
 * Fragment to allow users to change passwords
 */
public class ChangePasswordFragment extends Fragment implements MapStoreAsyncTask.MapStoreTaskComplete<MapStoreErrorCodeEnum>
{
    /**
     * Implemented by the host activity, which onResume casts to this type; onPasswordChanged runs
     * after a successful change, and only while the listener is set.
     */
    public interface ChangePasswordEventListener
    {
        void onPasswordChanged();
    }

    /**
     * Set in onResume and cleared in onPause, so onMapStoreTaskComplete can use null to tell a
     * paused fragment from a resumed one.
     */
    private ChangePasswordEventListener eventListener = null;
    /**
     * Holds at most one result; a second result arriving during the same pause overwrites the
     * first.
     */
    private MapStoreErrorCodeEnum pendingResult = null;
    private ValidatedClearableTextView newPasswordInput;
    private ValidatedClearableTextView confirmPasswordInput;
    private ValidatedClearableTextView oldPasswordInput;
    private Button submitButton;
    private LinearLayout errorMessageLayout = null;
    private TextView warningField = null;
    private ProgressBar progressBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.mapstore_change_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        errorMessageLayout = (LinearLayout)view.findViewById(R.id.error_message_layout);
        warningField = (TextView)view.findViewById(R.id.warning_field);
        oldPasswordInput =(ValidatedClearableTextView) view.findViewById(R.id.old_password_input);
        newPasswordInput =(ValidatedClearableTextView) view.findViewById(R.id.new_password_input);
        confirmPasswordInput = (ValidatedClearableTextView)view.findViewById(R.id.confirm_password_input);
        submitButton = (Button)view.findViewById(R.id.submit_button);

        // Submit starts disabled because all fields begin empty; the text watchers below turn it
        // on once the input is valid.
        submitButton.setOnClickListener(submitView -> onSubmitClicked(submitView));
        submitButton.setEnabled(false);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        oldPasswordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        oldPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);

        newPasswordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        newPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);

        confirmPasswordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        // Only the last field submits from the keyboard; the first two just move focus with
        // IME_ACTION_NEXT.
        confirmPasswordInput.setOnEditorActionListener((v, actionId, keyEvent) -> onEditorAction(v, actionId, keyEvent));

        // listen for input in the old password field, the two new password fields are covered by next block
        oldPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // check if any fields are empty first, this resets message and should happen first
                if(anyFieldEmpty()){
                    warningField.setText(getActivity().getString(R.string.password_cant_be_empty));
                    submitButton.setEnabled(false);
                }
                else if(!passwordsMatch())
                {
                    // Reached only when all three fields are filled, so this message means the new
                    // and confirm entries differ.
                    warningField.setText(getActivity().getString(R.string.passwords_dont_match));
                    submitButton.setEnabled(false);
                }
                else
                {
                    warningField.setText("");
                    submitButton.setEnabled(true);
                }
            }
        });

        // listen for input in the two password fields
        newPasswordInput.addTextChangedListener(new PasswordWatcher());
        confirmPasswordInput.addTextChangedListener(new PasswordWatcher());
    }

    private void onSubmitClicked(View submitView)
    {
        attemptPasswordChange();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
    {
        // When EventUtils.enterWasPressed accepts the action, the change is attempted and true
        // consumes the event; otherwise false leaves the default handling in place.
        if (EventUtils.enterWasPressed(actionId, keyEvent))
        {
            attemptPasswordChange();
            return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // release the event listener
        eventListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // get a reference to the event listener
        eventListener = (ChangePasswordEventListener)getActivity();
        // The listener is assigned just above, so the replayed result takes the resumed path.
        // Clearing pendingResult before the call keeps it from being handled twice.
        if (pendingResult != null) {
            MapStoreErrorCodeEnum result = pendingResult;
            pendingResult = null;
            onMapStoreTaskComplete(result, null, false);
        }
    }

    private void attemptPasswordChange()
    {
        // passwordsMatch also fails when any field is empty, old password included. For example,
        // with old empty and new and confirm both "abc", nothing is sent.
        if(passwordsMatch())
        {
            final String deviceId = DeviceId.getDeviceId(getActivity());
            final String oldPassword = oldPasswordInput.getText().toString();
            final String newPassword = newPasswordInput.getText().toString();
            // All inputs are read here on the UI thread and captured as final strings, so the
            // background lambda never reads the views.
            final String username = AllabexMaps.getMapStoreInterface().GetAuthenticatedUserName();

            AsyncTask<Void, Void, MapStoreErrorCodeEnum> task = new MapStoreAsyncTask<>(() -> signInAndChangePassword(username, oldPassword, deviceId, newPassword),this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[]) null);

            // Button and spinner show the running request; onMapStoreTaskComplete restores them
            // only on failure.
            submitButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs off the UI thread. SignIn with the old password comes first, and ChangePassword is
     * called only when SignIn returns OK, so any other SignIn code is returned unchanged and no
     * change is attempted.
     */
    private static MapStoreErrorCodeEnum signInAndChangePassword(String username, String oldPassword, String deviceId, String newPassword) {
        MapStoreInterface map_store_interface = AllabexMaps.getMapStoreInterface();

        String.format("SignIn: %s, %s, %s ", username, oldPassword, deviceId);
        MapStoreErrorCodeEnum result = map_store_interface.SignIn(username, oldPassword, deviceId);
        if (result == MapStoreErrorCodeEnum.OK)
        {
            String.format("ChangePassword: %s, %s, %s ", username, newPassword, deviceId);
            result = map_store_interface.ChangePassword(username, newPassword, deviceId);
        }
        return result;
    }

    /**
     * Called by MapStoreAsyncTask with the background result, and from onResume with a held one.
     * If the fragment is no longer added, it falls through with a null listener: analytics and the
     * toast still run, but no view is touched and the activity is not notified.
     */
    @Override
    public void onMapStoreTaskComplete(MapStoreErrorCodeEnum resultCode, Integer completedTaskId, boolean wasCancelled)
    {
        // A result that arrives while paused is held and handled on resume.
        if (eventListener == null && isAdded()) {
            pendingResult = resultCode;
            return;
        }
        if (resultCode == MapStoreErrorCodeEnum.OK)
        {
            // error was nil, yay!
            UsageReporting.reportEvent("MapStore Account Activity", "User changed password");
            // The toast uses the application context, so it can show even when the fragment is
            // detached.
            Toast.makeText(AllabexMaps.getAppContext(), AllabexMaps.getAppContext().getString(R.string.password_change_successful), Toast.LENGTH_LONG).show();

            // The listener is null only once the fragment has left its activity.
            if(eventListener != null)
            {
                eventListener.onPasswordChanged();
            }
        }
        else
        {
            UsageReporting.reportEvent("MapStore Account Activity", "change password failed: " + resultCode.toString());

            if(eventListener != null)
            {

                // Only an authentication error replaces the message text; any other code shows the
                // layout with whatever text it already holds.
                if (resultCode == MapStoreErrorCodeEnum.AUTHENTICATIONERROR)
                {
                    TextView errorMessage = (TextView)errorMessageLayout.findViewById(R.id.error_message);
                    errorMessage.setText(getActivity().getString(R.string.bad_password));
                }

                // The progress bar is hidden and submit is re-enabled so the user can correct the
                // input and retry.
                errorMessageLayout.setVisibility(View.VISIBLE);
                submitButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private boolean passwordsMatch()
    {
        String newPasswordText = newPasswordInput.getText().toString();
        String confirmPasswordText = confirmPasswordInput.getText().toString();
        // Any empty field makes this false, so two equal blank entries never count as a match.
        return !anyFieldEmpty() && newPasswordText.equals(confirmPasswordText);

    }

    private boolean anyFieldEmpty()
    {
        String newPasswordText = newPasswordInput.getText().toString();
        String confirmPasswordText = confirmPasswordInput.getText().toString();
        String oldPasswordText = oldPasswordInput.getText().toString();

        return newPasswordText.isEmpty() || confirmPasswordText.isEmpty() || oldPasswordText.isEmpty();
    }

    /**
     * Shared by the new and confirm fields. It runs the same warning logic as the old-password
     * watcher and also marks both fields checked when they match.
     */
    class PasswordWatcher implements TextWatcher{

        public PasswordWatcher(){

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean passwordsMatch = passwordsMatch();
            // Both fields get the same combined result, so their marks turn on or off together; an
            // empty old-password field also leaves them off.
            confirmPasswordInput.setChecked(passwordsMatch);
            newPasswordInput.setChecked(passwordsMatch);

            if(anyFieldEmpty()){
                warningField.setText(getActivity().getString(R.string.password_cant_be_empty));
                submitButton.setEnabled(false);
            }
            else if(!passwordsMatch())
            {
                warningField.setText(getActivity().getString(R.string.passwords_dont_match));
                submitButton.setEnabled(false);
            }
            else
            {
                warningField.setText("");
                submitButton.setEnabled(true);
            }
        }
    }
}
