package com.Allabex.Features.Attributes;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Model.Attribute;
import com.Allabex.R;
import com.Allabex.Utilities.EventUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * A simple fragment which initializes the pick list value text box and follows the appropriate input mode (text,
 * integer, or real).  Real and integer values are checked after the user enters the value, and exceptions show as a toast. If there is not an exception
 * then the values are stored.  The user can clear the value and the activity will delete the entry.
 */

public class EditPickListValueFragment extends Fragment 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup schemaList, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.edit_pick_list_value_fragment, schemaList, false);
    }
    
    /**
     * Reads the value and the attribute type from the activity. This is skipped while the activity
     * is finishing, since its attribute or value may then be null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        EditPickListValueActivity a = (EditPickListValueActivity)getActivity();
        if (a != null && !a.isFinishing())
        {
            EditText t = (EditText)a.findViewById(R.id.pick_list_value);
            t.setText(a.pickListValue.value);

            // attribute.type is an ordinal of EAttributeType. A number outside its range throws
            // here.
            Attribute.EAttributeType type = Attribute.EAttributeType.values()[a.attribute.type];
            switch (type)
            {
                // Any type other than Real and Integer is edited as plain text.
                default:
                    t.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case Real:
                    t.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case Integer:
                    t.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;
            }
        }

        // Handles the enter key.
        final EditText editText = (EditText)getActivity().findViewById(R.id.pick_list_value);
        editText.setOnEditorActionListener((TextView textView, int i, KeyEvent keyEvent) -> handleEditorAction(editText, textView, i, keyEvent));
    }

    /**
     * Handles the user pressing enter.  If the value is not correct, in the case of real or integer inputs then
     * the user will be shown an error and the value is not stored.
     */
    private boolean handleEditorAction(EditText editText, TextView textView, int i, KeyEvent keyEvent)
    {
        EditPickListValueActivity a = (EditPickListValueActivity)getActivity();
        // Returns true even when the key is ignored, so the editor action always counts as
        // consumed.
        if (!EventUtils.enterWasPressed(i, keyEvent) || a == null || a.isFinishing())
            return true;

        Attribute.EAttributeType type = Attribute.EAttributeType.values()[a.attribute.type];
        String value = editText.getText().toString();

        if (value.isEmpty())
        {
            a.onBackPressed();
            return true;
        }

        switch (type)
        {
            default:
                applyValue(a, value);
                break;
            case Real:
                try
                {
                    // Locale.US makes "." the decimal separator whatever the device locale. Whole
                    // numbers come back as a Long, so "3.0" is stored as "3" and "2.50" as "2.5".
                    NumberFormat parser = NumberFormat.getInstance(Locale.US);
                    String zeroString = parser.parse("0.0").toString();
                    String negativeZeroString = parser.parse("-0.0").toString();
                    String goodValueString = parser.parse(value).toString();

                    // Negative zero parses to a Double that prints "-0.0". It is stored as the
                    // text of parsing "0.0" instead, which is "0".
                    String finalValue = goodValueString.equals(negativeZeroString) ? zeroString : goodValueString;
                    applyValue(a, finalValue);
                }
                catch (ParseException pe)
                {
                    Toast.makeText(a, String.format(getString(R.string.invalid_real_value), value), Toast.LENGTH_LONG).show();
                }

                break;
            case Integer:
                try
                {
                    // Parsed the same way as Real, so the stored text is the parser's output. For
                    // example, "007" is stored as "7".
                    NumberFormat parser = NumberFormat.getInstance(Locale.US);
                    String zeroString = parser.parse("0").toString();
                    String negativeZeroString = parser.parse("-0").toString();
                    String goodValueString = parser.parse(value).toString();

                    String finalValue = goodValueString.equals(negativeZeroString) ? zeroString : goodValueString;
                    applyValue(a, finalValue);
                }
                catch (ParseException pe)
                {
                    Toast.makeText(a, String.format(getString(R.string.invalid_integer_value), value), Toast.LENGTH_LONG).show();
                }

                break;
        }
        
        return true;
    }

    /**
     *  Stores the value the user entered in the activity's pick list value and navigates back.
     * @param a  EditPickListValueActivity holding the pick list value.
     * @param value  The value to store, as a string.
     */
    private static void applyValue(EditPickListValueActivity a, String value)
    {
        // The activity saves or deletes the value as it closes, so nothing is written here
        // directly.
        a.pickListValue.value = value;
        a.onBackPressed();
    }
}
