/*
 * Changes the signed-in user's email address through the map store. Two validated fields, new and
 * verify, recompute a well-formed flag on every edit. refreshSubmitState enables submit and sets
 * the verify field's IME action to GO only when the two texts match. Submitting by button or GO
 * stores the address in the static newEmail and starts a MapStoreAsyncTask whose static
 * changeEmail sends ChangeEmail with the current user name and device id; the outcome returns
 * through onMapStoreTaskComplete. The hosting activity must implement ChangeEmailEventListener: it
 * is set in onResume and cleared in onPause, and a result arriving while paused is held in
 * pendingResult and replayed on resume.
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

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;
import com.Allabex.UI.ValidatedClearableTextView;
import com.Allabex.Utilities.DeviceId;

public class ChangeEmailFragment extends Fragment implements MapStoreAsyncTask.MapStoreTaskComplete<MapStoreErrorCodeEnum> {

    /**
     * Static so that changeEmail, itself static and running on a background thread, and the
     * success toast can read the last submitted address; the value is shared by every instance of
     * this fragment.
     */
    private static String newEmail = "";
    private ChangeEmailEventListener listener = null;
    /**
     * Holds at most one outcome received while paused; onResume clears it before replaying it.
     */
    private MapStoreErrorCodeEnum pendingResult = null;
    private ValidatedClearableTextView newEmailInput = null;
    private ValidatedClearableTextView verifyEmailInput = null;
    private TextView warningField = null;
    private Button submitButton = null;
    private LinearLayout errorMessageLayout = null;
    private TextView errorMessage = null;

    /**
     * Set only by the text watchers; submitEmailChange requires both flags before it checks that
     * the texts match.
     */
    private boolean newEmailValid = false;
    private boolean verifyEmailValid = false;

    private ProgressBar progressBar = null;

    // listener interface for events occurring on this page
    public interface ChangeEmailEventListener {
        void onEmailChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mapstore_change_email_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        errorMessageLayout = (LinearLayout)view.findViewById(R.id.error_message_layout);
        errorMessage = (TextView)view.findViewById(R.id.error_message);
        warningField = (TextView)view.findViewById(R.id.warning_field);

        submitButton = (Button)view.findViewById(R.id.submit_button);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener((v) -> {
            onSubmitClicked(v);
        });

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        newEmailInput = (ValidatedClearableTextView)view.findViewById(R.id.new_email_input);
        verifyEmailInput = (ValidatedClearableTextView)view.findViewById(R.id.verify_email_input);

        // initialize validated input fields
        verifyEmailInput.setImeOptions(EditorInfo.IME_ACTION_GO);

        newEmailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        verifyEmailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        newEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                newEmailValid = LicensingManager.isWellFormedEmail(editable.toString());
                newEmailInput.setChecked(newEmailValid);

                // refreshSubmitState runs after this branch either way. If the new address is
                // invalid but the verify address is well formed, the texts must differ, so the
                // invalid-address warning is replaced by the do-not-match warning.
                if (newEmailValid) {
                    refreshSubmitState();
                } else {
                    // show the invalid email message, reset ime action to next
                    String errorMessage = getActivity().getString(R.string.new_email_invalid);
                    warningField.setText(errorMessage);
                    submitButton.setEnabled(false);
                    verifyEmailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
                // always refresh state to make sure the email fields match
                refreshSubmitState();
            }
        });

        verifyEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // This watcher does not call refreshSubmitState on invalid input, so the warning
                // and disabled button set below remain until the next edit of either field.
                verifyEmailValid = LicensingManager.isWellFormedEmail(editable.toString());
                verifyEmailInput.setChecked(verifyEmailValid);

                if (verifyEmailValid) {
                    refreshSubmitState();
                } else {
                    // show the invalid email message, reset ime action to next
                    String errorMessage = getActivity().getString(R.string.confirmation_email_invalid);
                    warningField.setText(errorMessage);
                    submitButton.setEnabled(false);
                    verifyEmailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            }
        });

        // Only the GO action submits; while the emails do not match the field offers NEXT, so its
        // action does not reach submitEmailChange.
        verifyEmailInput.setOnEditorActionListener((textView,actionId,keyEvent)-> {
            return handleEditorAction(textView,actionId,keyEvent);
        });
    }

    private void onSubmitClicked(View view) {
        submitEmailChange();
    }

    private boolean handleEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // allow the user to submit the change using the action button on the verify email input
        if (i == EditorInfo.IME_ACTION_GO) {
            submitEmailChange();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so onMapStoreTaskComplete can tell that the fragment is paused.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // get a reference to the listener interface
        listener = (ChangeEmailFragment.ChangeEmailEventListener)getActivity();
        if (pendingResult != null) {
            MapStoreErrorCodeEnum result = pendingResult;
            pendingResult = null;
            onMapStoreTaskComplete(result, null, false);
        }
    }

    /**
     * Does nothing unless both addresses are well formed and identical; the user name is read on
     * the main thread and captured by the lambda together with the device id.
     */
    private void submitEmailChange() {
        if( newEmailValid && verifyEmailValid ) {
            if(!emailsMatch()) {
                return;
            }
            MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
            newEmail = newEmailInput.getText().toString();

            String deviceId = DeviceId.getDeviceId(getActivity());
            String username = mapStoreInterface.GetAuthenticatedUserName();

            MapStoreAsyncTask<MapStoreErrorCodeEnum> asyncTask = new MapStoreAsyncTask<MapStoreErrorCodeEnum>(() -> changeEmail(username,deviceId),this);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);

            submitButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The new address comes from the static field rather than a parameter, so this sends whatever
     * address was stored last when it runs.
     */
    private static MapStoreErrorCodeEnum changeEmail(String currentEmail, String deviceId) {
        MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
        String.format("ChangeEmail: %s, %s, %s",currentEmail, newEmail,deviceId);
        return mapStoreInterface.ChangeEmail(currentEmail,newEmail,deviceId);
    }

    /**
     * Holds the result only when paused but still attached. A detached fragment falls through, so
     * on success it still reports and toasts through the application context, while the listener
     * call and view updates are skipped.
     */
    @Override
    public void onMapStoreTaskComplete(MapStoreErrorCodeEnum result, Integer completedTaskId, boolean wasCancelled) {
        // A result that arrives while paused is held and handled on resume.
        if (listener == null && isAdded()) {
            pendingResult = result;
            return;
        }
        if (result == MapStoreErrorCodeEnum.OK) {
            UsageReporting.reportEvent("MapStore Account Activity", "User Changed email");
            AnalyticEvents.Companion.reportEmailChanged();
            // The success string takes the new address as its format argument.
            String successText = String.format(AllabexMaps.getAppContext().getString(R.string.email_changed_successfully_message),newEmail);
            Toast.makeText(AllabexMaps.getAppContext(), successText,Toast.LENGTH_LONG).show();
            if (listener != null){
                listener.onEmailChanged();
            }
        } else {
            UsageReporting.reportEvent("MapStore Account Activity", "User Changed email failed: "+result.toString());

            // Views are updated only while the fragment is in its activity.
            if (listener != null) {
                errorMessageLayout.setVisibility(View.VISIBLE);
                // re-enable controls
                submitButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                // AUTHENTICATIONERROR gets its own text; every other failure code shares the
                // generic description.
                if (result == MapStoreErrorCodeEnum.AUTHENTICATIONERROR) {
                    errorMessage.setText(getString(R.string.change_email_failed_forbidden));
                } else {
                    errorMessage.setText(getString(R.string.change_email_failed_description));
                }
            }
        }
    }

    /**
     * Two empty fields do not count as a match, so a cleared form never enables submit.
     */
    private boolean emailsMatch() {
        String newEmailString = newEmailInput.getText().toString();
        String verifyEmailString = verifyEmailInput.getText().toString();
        return !bothEmailsEmpty() && newEmailString.equals(verifyEmailString);
    }

    private boolean bothEmailsEmpty() {
        String newEmailString = newEmailInput.getText().toString();
        String verifyEmailString = verifyEmailInput.getText().toString();
        return newEmailString.isEmpty() && verifyEmailString.isEmpty();
    }

    /**
     * When neither address is well formed, nothing changes here and the watcher's warning stays.
     * For example, two well-formed but different addresses show do-not-match with NEXT; making
     * them equal clears the warning, enables submit and switches the action to GO.
     */
    private void refreshSubmitState() {
        String errorMessage;
        if( newEmailValid || verifyEmailValid ) {
            if (!emailsMatch()) {
                errorMessage = getActivity().getString(R.string.emails_do_not_match);
                warningField.setText(errorMessage);
                submitButton.setEnabled(false);
                verifyEmailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                warningField.setText("");
                submitButton.setEnabled(true);
                // reset ime action to go
                verifyEmailInput.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        }
    }
}
