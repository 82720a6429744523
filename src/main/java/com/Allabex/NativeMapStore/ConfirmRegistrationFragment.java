/*
 * Shows the user name and password passed in the host activity's intent so the user can confirm
 * them, with a button that switches the password between masked and plain text. OK finishes the
 * activity with RESULT_OK. Cancel, or leaving any other way, finishes with RESULT_CANCELED.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Allabex.R;

/**
 * Fragment to allow the user to confirm the email/password
 */
public class ConfirmRegistrationFragment extends Fragment {
    /**
     * Intent extra keys read in onViewCreated; the launching code must put the user name and
     * password under these names.
     */
    public static final String USER_NAME = "USER_NAME";
    public static final String AUTHENTICATION = "AUTHENTICATION";
    private boolean passwordVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.registration_confirmation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = getActivity().getIntent();
        String userName = intent.getStringExtra(USER_NAME);
        String authentication = intent.getStringExtra(AUTHENTICATION);

        TextView emailDisplay = (TextView) view.findViewById(R.id.email);
        TextView passwordDisplay = (TextView) view.findViewById(R.id.password);
        emailDisplay.setText(userName);
        // Shows the password from the intent, masked (the layout's password input type) until
        // togglePasswordVisibility runs.
        passwordDisplay.setText(authentication);
        // Matches the masked state the field starts in, and restarts the toggle whenever the view
        // is recreated.
        passwordVisible = false;

        // Set up front so the activity reports cancellation if it closes without OK being pressed.
        getActivity().setResult(Activity.RESULT_CANCELED);

        Button peekButton = (Button)view.findViewById(R.id.peek_button);
        peekButton.setOnClickListener(v -> togglePasswordVisibility(passwordDisplay, peekButton, v));

        Button okButton = (Button)view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> onOkClicked(v));

        Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
    }

    /**
     * Switches between the password input type with a Show label and plain text with a Hide label.
     * passwordVisible records the current state, so each tap reverses the last one.
     */
    private void togglePasswordVisibility(TextView passwordDisplay, Button peekButton, View v)
    {
        if(passwordVisible)
        {
            passwordDisplay.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            peekButton.setText(getString(R.string.show));
        }
        else
        {
            // Without the password variation the field is plain text, which reveals the
            // characters.
            passwordDisplay.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_TEXT);
            peekButton.setText(getString(R.string.hide));
        }

        passwordVisible = !passwordVisible;
    }

    private void onOkClicked(View view)
    {
        getActivity().setResult(Activity.RESULT_OK);
        //finish registration
        getActivity().finish();
    }

    private void onCancelClicked(View view)
    {
        getActivity().setResult(Activity.RESULT_CANCELED);
        //finish registration
        getActivity().finish();
    }
}
