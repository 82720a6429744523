/*
 * Edits the value held by EditAttributeValueActivity: a text field typed to the attribute, plus a
 * list of suggestions drawn from the attribute's pick-list and recent values, or a Yes/No list for
 * Boolean attributes. Each onStart fills the headers and the field, and onPause and the activity's
 * result path copy the field text back into the value. Tapping a suggestion sets the value and
 * leaves the screen through the activity's back handling.
 */
package com.Allabex.Features.Attributes;

import android.app.ListFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributePickListValue;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.R;
import com.Allabex.Utilities.EventUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EditAttributeValueFragment extends ListFragment {

  public EditAttributeValueFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return (inflater.inflate(R.layout.edit_attribute_value_fragment, container, false));
  }

  @Override
  public void onStart() {
    super.onStart();

    TextView headerText = getActivity().findViewById(R.id.attribute_value_header).findViewById(R.id.header_title);
    headerText.setText(getAttribute().name);

    headerText = getActivity().findViewById(R.id.recent_values_header).findViewById(R.id.header_title);
    headerText.setText(getActivity().getString(R.string.recently_used_values_header_title));

    populateValueField();
  }


  /**
   * Boolean attributes hide the text layout and use the Yes/No list; all other types show the
   * current value in the field with suggestions below.
   */
  private void populateValueField() {
    TextView editText = getActivity().findViewById(R.id.attribute_value);
    View layout = getActivity().findViewById(R.id.attribute_value_layout);

    editText.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> onEditorAction(view, actionId, event));

    // The attribute is reloaded by the value's attribute id rather than taken from the activity.
    Attribute attribute = DatabaseHelper.getForId(Attribute.class, getAttributeValue().attributeId.attributeId);
    Attribute.EAttributeType type = Attribute.EAttributeType.values()[attribute.type];
    switch (type) {
      case Boolean:
        layout.setVisibility(View.GONE);
        setBooleanRecentValues(getAttributeValue().value);
        break;
      default:
        layout.setVisibility(View.VISIBLE);
        editText.setText(getAttributeValue().value);
        SetRecentValues();
        break;
    }

    // Integer allows signed digits and Real also a decimal point; every other type, Boolean
    // included, gets plain text input.
    switch (type) {
      case Integer:
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        break;
      case Real:
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        break;
      default:
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        break;
    }
  }


  private boolean onEditorAction(TextView view, int actionId,
                                 KeyEvent event) {
    if (EventUtils.enterWasPressed(actionId, event))
      ((EditAttributeValueActivity) getActivity()).onBackPressed();
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on pause keeps typed text in the value whichever way the screen is left.
    updateAttributeValue();
  }

  private AttributeValue getAttributeValue() {
    return ((EditAttributeValueActivity) getActivity()).attributeValue;
  }

  private Attribute getAttribute() {
    return ((EditAttributeValueActivity) getActivity()).attribute;
  }


  public void updateAttributeValue() {
    TextView edit = (TextView) getActivity().findViewById(R.id.attribute_value);
    Attribute attribute = DatabaseHelper.getForId(Attribute.class, getAttributeValue().attributeId.attributeId);
    Attribute.EAttributeType type = Attribute.EAttributeType.values()[attribute.type];
    // Boolean values come only from list taps, so the hidden field must not overwrite them.
    if (type != Attribute.EAttributeType.Boolean)
      getAttributeValue().value = edit.getText().toString();
  }

  class RecentValueClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      TextView attributeValue = (TextView) v;

      EditAttributeValueActivity activity = ((EditAttributeValueActivity) getActivity());

      activity.attributeValue.value = attributeValue.getText().toString();

      // Refreshing writes the tapped text into the field; onBackPressed then reads the field back
      // into the value for non-Boolean types, which would otherwise restore the old text.
      populateValueField();

      activity.onBackPressed();
    }
  }

  public void setBooleanRecentValues(String value) {
    RecentValueClickListener listener = new RecentValueClickListener();
    List<RecentAttributeValueItem> values = new ArrayList<>();
    boolean checked = false;
    // Yes is checked for "true" or the localized yes text in any letter case, for example "TRUE";
    // null or any other value checks No.
    if (value != null)
      checked = (value.equalsIgnoreCase("true") || value.equalsIgnoreCase(getString(R.string.yes_button_text)));
    values.add(new RecentAttributeValueItem(getString(R.string.yes_button_text), checked, listener));
    values.add(new RecentAttributeValueItem(getString(R.string.no_button_text), !checked, listener));

    RecentAttributeValueAdapter adapter = new RecentAttributeValueAdapter(getActivity(), values);
    getListView().setAdapter(adapter);
  }


  public void SetRecentValues() {
    // The set merges duplicates between pick-list and recent values; its iteration order is
    // unspecified, so ordering is left to attribute.sortValues.
    HashSet<String> values = new HashSet<>();

    CollectPickListValues(values);

    CollectRecentValues(values);

    List<RecentAttributeValueItem> items = new ArrayList<>();

    RecentValueClickListener listener = new RecentValueClickListener();

    for (String value : values) {
      // Null and empty strings are dropped, and a suggestion is checked when it matches the
      // current value ignoring case.
      if (value != null && !value.isEmpty()) {
        boolean checked = value.equalsIgnoreCase(getAttributeValue().value);
        items.add(new RecentAttributeValueItem(value, checked, listener));
      }
    }

    Attribute attribute = getAttribute();
    if (attribute != null)
      attribute.sortValues(items);

    RecentAttributeValueAdapter adapter = new RecentAttributeValueAdapter(getActivity(), items);
    getListView().setAdapter(adapter);
  }

  public void CollectRecentValues(HashSet<String> values) {
    List<AttributeValue> recentValues = AttributeValue.getValuesForAttributeId(getAttribute().attributeId, true);

    for (AttributeValue recentValue : recentValues)
      values.add(recentValue.value);
  }


  public void CollectPickListValues(HashSet<String> values) {
    for (AttributePickListValue pickListValue : ((EditAttributeValueActivity) getActivity()).pickListValues)
      values.add(pickListValue.value);
  }
}
