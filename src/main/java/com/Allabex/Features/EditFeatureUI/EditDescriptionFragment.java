/*
 * Edit screen for a feature's description. The text arrives in the FEATURE_DESCRIPTION extra, is
 * shown in an EditText, and is sent back under the same key with RESULT_OK when the user goes up
 * or back. Extras can be loaded twice: from the activity's intent in onViewCreated and through
 * setExtras from the host. A missing key leaves the text empty.
 */
package com.Allabex.Features.EditFeatureUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Allabex.R;

/**
 * A custom fragment that allows the user to edit the feature description.
 */
public class EditDescriptionFragment extends Fragment {
    /**
     * Extra that carries the feature description.
     */
    public static final String FEATURE_DESCRIPTION = "FEATURE_DESCRIPTION";

    private String               description         = "";
    private EditText             descriptionEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_description_fragment, container, false);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();

        if (activity != null) {
            Intent intent = activity.getIntent();

            if (intent != null) {
                loadExtras(intent.getExtras());
            }

            if (description == null) {
                activity.finish();
            }

            descriptionEditText = (EditText) view.findViewById(R.id.description_edit_text);
            descriptionEditText.setText(description);

            // Sets the result to cancelled by default, so leaving by any path other than
            // returnResult reports no change.
            activity.setResult(Activity.RESULT_CANCELED);
        }
    }

    public void setExtras(Bundle extras) {
        loadExtras(extras);
    }

    private void loadExtras(Bundle extras) {
        if (extras != null) {
            String extrasDescription = extras.getString(FEATURE_DESCRIPTION, "");

            if (extrasDescription != null) {
                description = extrasDescription;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's up arrow is handled here; any other item goes to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        returnResult();

        return true;
    }

    /**
     * Sets the entered feature description as the activity result and finishes the activity.
     */
    final void returnResult() {
        // The text is read before the activity check, so this needs descriptionEditText to have
        // been set in onViewCreated.
        String enteredDescription = descriptionEditText.getText().toString();

        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra(FEATURE_DESCRIPTION, enteredDescription);

        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }
}
