/*
 * Replaces the plain text box of an EditTextPreference dialog with a clearable auto-complete field
 * that offers the list passed to setSuggestionList. Each time the dialog view is bound, the
 * original EditText is swapped for the new field in the same parent, keeping its layout
 * parameters, id, text and hint. The text is saved through the change listener when Enter is
 * pressed, which also dismisses the dialog, or when the dialog closes with a positive result.
 */
package com.Allabex;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.Allabex.Utilities.EventUtils;

import java.util.List;

public class AutoCompletePreference extends EditTextPreference {

    private List<String> suggestions; //List of suggestions for auto fill, per EditText (see onBindDialogView)
    /**
     * Static, so all instances share one field, and commitText reads whichever dialog was bound
     * most recently.
     */
    static private ClearableAutoCompleteEditText editText; //The object to provide auto complete, per EditPreference (see onBindDialogView)

    //Constructors
    public AutoCompletePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public AutoCompletePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AutoCompletePreference(Context context) {
        super(context);
    }

    /**
     * Call before the dialog opens, because onBindDialogView hands this list to the adapter at
     * that moment.
     */
    public void setSuggestionList(List<String> suggestionList) {
        suggestions = suggestionList;
    }

    @Override
    protected void onBindDialogView(View view) {
        //Replace the dialog's EditText with an AutoCompleteTextView which provides the suggestions
        super.onBindDialogView(view);

        //Get the existing EditText from the super class
        EditText oldEditText = view.findViewById(android.R.id.edit);

        //Get the position, size and any other attributes of the old EditText
        ViewGroup.LayoutParams layoutParams = oldEditText.getLayoutParams();
        ViewGroup oldParent = (ViewGroup) oldEditText.getParent();
        String curText = oldEditText.getText().toString();

        //Remove the old EditText
        oldParent.removeView(oldEditText);
        //Recreate a new EditText with new attributes for autocomplete
        editText = new ClearableAutoCompleteEditText(getContext());
        //Assign the previous layout parameters to the new EditText
        editText.setLayoutParams(layoutParams);
        //Give the new EditText the old ID
        editText.setId(android.R.id.edit);
        //Set the text to the same as the previous EditText
        editText.setText(curText);
        // AutoCompleteTextView treats a threshold of 0 as 1, so suggestions appear after the first
        // typed character.
        editText.setThreshold(0);
        editText.setHint(oldEditText.getHint());
        editText.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v,actionId,event));

        //Create the adapter holding the suggestions
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_dropdown_item_1line, suggestions);
        //Provide the data to the new EditText
        editText.setAdapter(dataAdapter);
        //Add the new EditText
        oldParent.addView(editText);
    }
    private boolean handleEditorAction(TextView view, int actionId, KeyEvent event) {
        if (EventUtils.enterWasPressed(actionId,event)) {
            commitText();
            getDialog().dismiss();
        }
        // Returns true for every editor action, so default handling of non-Enter actions is
        // consumed as well.
        return true;
    }

    private void commitText() {
        String text = editText.getText().toString();
        // setText runs only when the change listener accepts the value. A rejection leaves the
        // stored preference unchanged.
        if (callChangeListener(text)) {
            setText(text);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // super is not called, so the value always comes from the replacement field, and a
        // negative close discards the edit.
        if (positiveResult) {
            commitText();
        }
    }
}
