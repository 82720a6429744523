/*
 * Feeds a list of schema items to a ListView, letting each item report its own view type and
 * enabled state and inflate its own row.
 */
package com.Allabex.Features.Attributes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class AttributeSchemaArrayAdapter extends ArrayAdapter<EditAttributeSchemaListItem>
{
  private LayoutInflater inflater;

  AttributeSchemaArrayAdapter(Context context, List<EditAttributeSchemaListItem> objects) 
  {
    // Resource id 0 is passed because getView never uses the ArrayAdapter's default inflation.
    super(context, 0, objects);
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public int getItemViewType(int position) 
  {
    EditAttributeSchemaListItem item = getItem(position); 
    return item.getViewType();
  }

  @Override
  public int getViewTypeCount() 
  {
    // There is one view type per enum constant, so each item's getViewType must be an ordinal in
    // 0..3 for row recycling to work.
    return EditAttributeSchemaListItem.EListItemType.values().length;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    EditAttributeSchemaListItem item = getItem(position); 
    return item.getView(inflater, getContext(), convertView, parent);
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  @Override
  public boolean isEnabled(int position)
  {
    // The base result is discarded; each item alone decides whether its row can be tapped.
    super.isEnabled(position);
    EditAttributeSchemaListItem item = getItem(position);
    return item.isEnabled();
  }
}
