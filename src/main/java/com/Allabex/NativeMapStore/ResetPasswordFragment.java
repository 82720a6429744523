/*
 * Password reset screen for a map store account. A text watcher keeps submit enabled only while
 * the entered email is well formed, and attemptReset then sends ResetPassword on a background
 * MapStoreAsyncTask. The outcome returns through onMapStoreTaskComplete: on OK it shows a toast
 * and notifies the hosting activity, and on failure it shows the error area. eventListener is live
 * only between onResume and onPause, and a result that arrives while paused is stored in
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
import com.Allabex.Utilities.EventUtils;

/**
 * The hosting activity must implement OnPasswordResetListener, because onResume casts it to that
 * type.
 */
public class ResetPasswordFragment extends Fragment implements MapStoreAsyncTask.MapStoreTaskComplete<MapStoreErrorCodeEnum> {
    /**
     * Static so that the static resetPassword method on the worker thread can read the address
     * captured in attemptReset; it also fills the success toast.
     */
    private static String resetEmail = "";
    private Button submitButton = null;
    private ValidatedClearableTextView emailInput = null;
    private boolean emailValid = false;
    private LinearLayout errorMessageLayout = null;
    private TextView warningField = null;
    private ProgressBar progressBar = null;

    interface OnPasswordResetListener {
        void onPasswordReset();
    }

    private OnPasswordResetListener eventListener;
    /**
     * Holds a result that arrived while paused until onResume replays it once.
     */
    private MapStoreErrorCodeEnum pendingResult = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mapstore_reset_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views are found through the activity rather than the fragment's view, so they must
        // already be in the activity's hierarchy when this runs.
        warningField = getActivity().findViewById(R.id.warning_field);
        errorMessageLayout = getActivity().findViewById(R.id.error_message_layout);

        submitButton = getActivity().findViewById(R.id.submit_button);
        emailInput = getActivity().findViewById(R.id.email_input);
        emailInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setEms(10);

        // The error area starts hidden and is shown only after a failed reset.
        errorMessageLayout.setVisibility(View.GONE);

        submitButton.setOnClickListener(this::onSubmitClicked);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        emailInput.setOnEditorActionListener(this::onEditorAction);

        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                final String email = editable.toString();

                // Validity is recomputed on every edit and stored for attemptReset, which sends
                // the request only when it is true.
                emailValid = LicensingManager.isWellFormedEmail(email);
                emailInput.setChecked(emailValid);

                if (!emailValid) {
                    warningField.setText(getActivity().getString(R.string.invalid_email_address));
                    submitButton.setEnabled(false);
                } else {
                    warningField.setText("");
                    submitButton.setEnabled(true);
                }
            }
        });

        emailInput.setOnEditorActionListener(this::onEnterPressed);
    }

    private void onSubmitClicked(View v) {
        attemptReset();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        attemptReset();
        return true;
    }

    private boolean onEnterPressed(TextView v, int actionId, KeyEvent event) {
        // Returns true, consuming the action, only when it counts as enter; otherwise default
        // handling continues.
        if (EventUtils.enterWasPressed(actionId, event)) {
            attemptReset();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops a finishing task from calling into the activity while paused;
        // onMapStoreTaskComplete then keeps the result for onResume.
        eventListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException if the hosting activity does not implement
        // OnPasswordResetListener.
        eventListener = (OnPasswordResetListener) getActivity();
        if (pendingResult != null) {
            MapStoreErrorCodeEnum result = pendingResult;
            // Cleared before the replay so the stored result is delivered once.
            pendingResult = null;
            onMapStoreTaskComplete(result, null, false);
        }
    }

    private void attemptReset() {
        if (emailValid) {
            // Captured before the task starts because resetPassword reads this static field on the
            // worker thread.
            resetEmail = emailInput.getText().toString();
            new MapStoreAsyncTask<MapStoreErrorCodeEnum>(
                    () -> resetPassword(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            submitButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // An invalid email only shows this toast; no request is sent.
            Toast.makeText(getActivity(), R.string.invalid_email_address, Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    public void onMapStoreTaskComplete(MapStoreErrorCodeEnum result, Integer completedTaskId, boolean cancelled) {
        // A result that arrives while paused is held and applied on resume.
        if (eventListener == null && isAdded()) {
            pendingResult = result;
            return;
        }
        // Only OK counts as success; any other code takes the failure branch.
        if(result == MapStoreErrorCodeEnum.OK) {
            UsageReporting.reportEvent("MapStore Account Activity", "User reset Password");
            AnalyticEvents.Companion.reportPasswordReset();

            // The application context keeps the toast working if the fragment is detached;
            // resetEmail fills the format argument.
            String successMsg = String.format(AllabexMaps.getAppContext().getString(R.string.reset_password_success), resetEmail);
            Toast.makeText(AllabexMaps.getAppContext(), successMsg, Toast.LENGTH_LONG).show();
            if (eventListener != null) {
                eventListener.onPasswordReset();
            }
        } else {
            // The failure is reported even when not resumed. The view changes and the toast below
            // need a live listener.
            UsageReporting.reportEvent("MapStore Account Activity", "User reset Password failed: " + result.toString());
            if (eventListener != null) {
                errorMessageLayout.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(AllabexMaps.getAppContext(), R.string.could_not_reset_password, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the worker thread and relies on attemptReset having set resetEmail first.
     */
    private static MapStoreErrorCodeEnum resetPassword() {
        MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
        String
            msg = String.format("ResetPassword: %s", resetEmail);
        return mapStoreInterface.ResetPassword(resetEmail);
    }
}
