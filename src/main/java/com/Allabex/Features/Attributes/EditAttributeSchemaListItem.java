/*
 * Contract for schema list rows: each reports its EListItemType ordinal as view type, an id and
 * its enabled state, and builds its own row view.
 */
package com.Allabex.Features.Attributes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface EditAttributeSchemaListItem
{
  enum EListItemType
  {
     eListHeader,
     eListButton,
     eListAttribute,
     eListSwitch
  }

  int getViewType();
  int getId();
  void setEnabled(boolean enabled);
  boolean isEnabled();
  View getView(LayoutInflater inflater, Context c, View convertView, ViewGroup parent);
}
