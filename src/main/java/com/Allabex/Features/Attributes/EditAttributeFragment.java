/*
 * Shows the attribute's name field and a schema list built in populateSchemaList: a type header, a
 * button showing the current type, and for non-Boolean types a pick-list header followed by one
 * button per pick-list value. The attribute itself lives in EditAttributeActivity and is read
 * through getAttribute. Tapping the type button opens a chooser that may ask for confirmation
 * before updateType and a rebuild, while tapping a pick-list row or the header's button starts
 * EditPickListValueActivity. The enter key, wasAttributeNameChanged and getAttributeName feed the
 * activity's back handling.
 */
package com.Allabex.Features.Attributes;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributePickListValue;
import com.Allabex.Model.AttributeValue;
import com.Allabex.R;
import com.Allabex.Utilities.EventUtils;

import java.util.ArrayList;
import java.util.List;

public class EditAttributeFragment extends ListFragment {

  /**
   * Name as loaded from the attribute; used to detect edits and to restore the name when a
   * duplicate is rejected.
   */
  String originalAttributeName = null;
  
  public EditAttributeFragment() {
  }
  
  @Override 
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  @Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return(inflater.inflate(R.layout.edit_attribute_fragment, container, false));
  }
  
  @Override 
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    // grab header bar element from the Fields header and set it's text
    TextView headerText = getActivity().findViewById(R.id.field_name_header).findViewById(R.id.header_title);
    headerText.setText(getString(R.string.field_name_header));
    
    // set the field name
    setFieldName();

    EditText editText = getActivity().findViewById(R.id.field_name);
    editText.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> onEditorAction(view, actionId, event) );
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The list is rebuilt on every start, so returning from the pick-list editor shows added or
    // edited values.
    populateSchemaList();
  }

  private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
  {
    if (EventUtils.enterWasPressed(actionId, event))
      ((EditAttributeActivity)getActivity()).onBackPressed();
    // Every editor action is consumed; only enter goes on to the activity's back handling, which
    // validates the name.
    return true;
  }
  
  private void populateSchemaList()
  {
    List<EditAttributeSchemaListItem> items = new ArrayList<>();
    items.add(0, new EditSchemaListHeader(getString(R.string.field_type_header)));
    // The attribute's type is stored as an enum ordinal, which indexes values() to get the
    // constant.
    Attribute.EAttributeType type = Attribute.EAttributeType.values()[getAttribute().type];
    // Id 1 marks the field type button; onListItemClick relies on it sitting at position 1.
    items.add(1, new EditSchemaListButton(Attribute.getDisplayName(type), getString(R.string.field_type_summary), 1, false, true));
    if (getAttribute().type != Attribute.EAttributeType.Boolean.ordinal())
    {
      EditSchemaListHeader item = new EditSchemaListHeader(getString(R.string.pick_list_header), new headerButtonClickedListener());
      item.setEnabled(true);
      items.add(2, item);
      addPickListButtons(items);
    }
    
    AttributeSchemaArrayAdapter adapter = new AttributeSchemaArrayAdapter(getActivity(), items);
    getListView().setAdapter(adapter);
  }

  private void addPickListButtons(List<EditAttributeSchemaListItem> items)
  {
    List<AttributePickListValue> pickListValues = AttributePickListValue.getPickListValuesForAttribute(getAttribute());

    // A disabled placeholder with id -1 stands in for an empty pick list; its negative id keeps
    // taps from opening the editor.
    if (pickListValues == null || pickListValues.size() == 0) {
      EditSchemaListButton item = new EditSchemaListButton(getString(R.string.add_pick_list_value_field_summary), "", -1, true, false);
      item.setEnabled(false);
      items.add(item);
    } else
      for (AttributePickListValue pickListValue : pickListValues)
        items.add(new EditSchemaListButton(pickListValue.value, pickListValue.attributePicklistValueId));
  }
  
  private Attribute getAttribute()
  {
    return((EditAttributeActivity)getActivity()).attribute;
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id)
  {
    EditAttributeSchemaListItem item = (EditAttributeSchemaListItem)listView.getItemAtPosition(position);
    if (item.getViewType() == EditAttributeSchemaListItem.EListItemType.eListButton.ordinal())
    {
      EditSchemaListButton button = (EditSchemaListButton)item;
      // Positions 0 to 2 are the two headers and the type button, so only later rows are pick-list
      // entries; ids below 0 belong to the placeholder.
      if (position > 2)
      {
        int picklistId = button.getId();
        if (picklistId >= 0)
        {
          openPickListValueEditor(picklistId);
        }
      }
      else if (button.getId() == 1)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.field_type_dialog_title));
        // Names are filled in enum order, so the chosen index maps straight back through
        // values()[which].
        String[] types = new String[Attribute.EAttributeType.values().length];
        for (int i = 0; i < types.length; ++i)
        {
          types[i] = Attribute.getDisplayName(Attribute.EAttributeType.values()[i]);
        }
        builder.setItems(types, (dialog, which) -> onFieldTypeSelected(dialog, which));
        builder.show();
      }
    }
  }
  
  private void onFieldTypeSelected(@SuppressWarnings("unused") DialogInterface dialog, int which)
  {
    Attribute.EAttributeType type = Attribute.EAttributeType.values()[which];
    Attribute attribute = getAttribute();
    if (type != attribute.getType())
    {
      List<AttributeValue> values = AttributeValue.getValuesForAttributeId(attribute.attributeId, false);
      List<AttributePickListValue> pickListValues = AttributePickListValue.getPickListValuesForAttribute(attribute);
      // Confirmation is asked only when the attribute already has stored values or pick-list
      // values; otherwise the type changes at once.
      if ((values != null && values.size() > 0) || (pickListValues != null && pickListValues.size() > 0))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(getString(R.string.modify_all_values_for_attribute));
        builder.setPositiveButton(R.string.yes, (dialog1, which1) -> onFieldTypeConfirmed(type, dialog1, which1));
        builder.setNegativeButton(R.string.no, null);
        builder.show();
      }
      else
      {
        getAttribute().updateType(type);
        populateSchemaList();
      }
    }
  }
  
  @SuppressWarnings("unused")
  private void onFieldTypeConfirmed(Attribute.EAttributeType type, DialogInterface dialog, int which)
  {
    getAttribute().updateType(type);
    populateSchemaList();
  }

  public boolean wasAttributeNameChanged()
  {
    // Compares the trimmed text with the loaded name, so an original name with surrounding spaces
    // always counts as changed.
    return (!getAttributeName().equals(originalAttributeName));
  }

  public String getAttributeName()
  {
    EditText text = (EditText)getActivity().findViewById(R.id.field_name);
    return text.getText().toString().trim();
  }

  public void setFieldName()
  {
    EditText text = (EditText)getActivity().findViewById(R.id.field_name);
    originalAttributeName = getAttribute().name;
    text.setText(originalAttributeName);
  }

  class headerButtonClickedListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // -1 is passed as the pick-list value id, unlike the stored ids sent for existing rows.
      openPickListValueEditor(-1);
    }
  }

  private void openPickListValueEditor(int picklistId)
  {
    Intent i = new Intent(getActivity(), EditPickListValueActivity.class);
    i.putExtra("ATTRIBUTE_PICK_LIST_VALUE_ID", picklistId);
    i.putExtra("ATTRIBUTE_ID", getAttribute().attributeId);
    startActivity(i);
 }
}
