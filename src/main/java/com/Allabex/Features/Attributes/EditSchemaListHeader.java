/*
 * Describes a section header row in the schema edit list, with a title and an action button that
 * appears only when a click listener is given. enabled starts false, so the title and button are
 * drawn disabled until setEnabled(true) is called before the list next builds the row. Like the
 * button rows, it reports its kind through getViewType and inflates a new view on each getView
 * call.
 */
package com.Allabex.Features.Attributes;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.TintUtilities;

public class EditSchemaListHeader implements EditAttributeSchemaListItem
{
    private String title;
    private int itemId;
    private OnClickListener clickListener = null;
    private boolean enabled = false;

    EditSchemaListHeader(String title, OnClickListener clickListener)
    {
        this.title = title;
        // Every header gets id 0, so getId cannot tell two headers apart.
        this.itemId = 0;
        this.clickListener = clickListener;
    }

    EditSchemaListHeader(String title)
    {
        // With no listener the header shows only its title; getView hides the button.
        this(title, null);
    }
    
    @Override
    public int getViewType()
    {
        return EListItemType.eListHeader.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, Context context, View convertView, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.edit_schema_header_item, parent, false);

        if (view != null)
        {
            TextView textView = (TextView)view.findViewById(R.id.header_title);
            textView.setText(title);
            // A color state list lets the title color follow the enabled state set a few lines
            // below.
            textView.setTextColor(ContextCompat.getColorStateList(context, R.color.header_color_states));
            // The row carries its id, always 0, as its tag.
            view.setTag(itemId);

            textView.setEnabled(enabled);
            
            ImageButton button = (ImageButton)view.findViewById(R.id.header_button);
            // The button is wired to the listener even when disabled, but a disabled Android view
            // does not deliver clicks, so the listener fires only when enabled is true.
            if (clickListener != null)
            {
                button.setVisibility(View.VISIBLE);
                button.setEnabled(enabled);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(clickListener);
                
                // The tint shows the state: accent color when enabled, a grey color when not.
                if (enabled)
                    button.setColorFilter(TintUtilities.getIconColorFilterById(R.color.AllabexMapsAccent, context));
                else
                    button.setColorFilter(TintUtilities.getIconColorFilterById(R.color.AllabexMapsGreyTransparent, context));
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public int getId()
    {
        return itemId;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
