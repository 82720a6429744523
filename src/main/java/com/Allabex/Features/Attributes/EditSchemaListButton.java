/*
 * Describes one button-style row of the schema edit list: a title, an optional summary, optional
 * left and right icons and a divider that can be hidden. The list owner calls getViewType to tell
 * this row kind from the others and getId to learn which button was chosen. getView builds a new
 * row from the current fields on each call, so a change made through setEnabled shows only the
 * next time the list asks for the row.
 */
package com.Allabex.Features.Attributes;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.R;

public class EditSchemaListButton implements EditAttributeSchemaListItem
{
    private String title;
    private String summary;
    private Drawable leftIcon;
    private Drawable rightIcon;
    /**
     * Applied to all four sides of the left icon, and only when a left icon is present; both
     * constructors leave it at zero.
     */
    private int padding = 0;
    /**
     * Returned by getId so the list owner can tell which button was chosen.
     */
    private int itemId;
    private boolean bold = false;
    /**
     * Starts true, so a button is usable until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private boolean hideDivider = false;

    EditSchemaListButton(String title, String summary, int identifier, boolean bold, boolean hideDivider)
    {
        this.title = title;
        this.summary = summary;
        itemId = identifier;
        leftIcon = null;
        rightIcon = null;
        this.bold = bold;
        this.hideDivider = hideDivider;

        padding = 0;
    }

    /**
     * Passes an empty summary, which getView treats like null and hides, plus no emphasis and a
     * visible divider.
     */
    EditSchemaListButton(String title, int identifier)
    {
        this(title, "", identifier, false, false);
    }

    @Override
    public int getViewType()
    {
        // Uses the enum's ordinal, so reordering EListItemType changes the number reported for
        // every row kind.
        return EListItemType.eListButton.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, Context context, View convertView, ViewGroup parent)
    {
        // convertView is ignored and a new row is inflated each time, so no settings from a
        // recycled row carry over.
        View view = inflater.inflate(R.layout.edit_schema_button_item, parent, false);
        // The row root is always disabled; the enabled flag is applied to the title, summary and
        // icon views instead.
        view.setEnabled(false);
        
        TextView nameView = (TextView)view.findViewById(R.id.name);
        if (title != null) // name
        {
            nameView.setEnabled(enabled);
            nameView.setText(title);
            if (bold)
                nameView.setTypeface(nameView.getTypeface(), Typeface.ITALIC);
            else
                nameView.setTypeface(nameView.getTypeface(), Typeface.NORMAL);
        }

        TextView summaryView = (TextView)view.findViewById(R.id.summary);
        summaryView.setEnabled(enabled);
        // Both null and "" hide the summary, and GONE also removes the space it would have taken.
        if (summary != null && !summary.isEmpty()) // summary
        {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(summary);
        }
        else
        {
            summaryView.setVisibility(View.GONE);
        }

        ImageView leftImageView = (ImageView)view.findViewById(R.id.left_icon);
        leftImageView.setEnabled(enabled);
        // A null icon hides its image view entirely rather than leaving an empty slot.
        if (leftIcon == null) // left icon
        {
            leftImageView.setVisibility(View.GONE);
        }
        else
        {
            leftImageView.setPadding(padding, padding, padding, padding);
            leftImageView.setVisibility(View.VISIBLE);
            leftImageView.setImageDrawable(leftIcon);
            if (enabled) 
                leftImageView.setImageAlpha(0xff);
            else
                leftImageView.setImageAlpha(0x82); // 51% opacity 
        }

        ImageView rightImageView = (ImageView)view.findViewById(R.id.right_icon);
        rightImageView.setEnabled(enabled);
        if (rightIcon == null) // right icon
        {
            rightImageView.setVisibility(View.GONE);
        }
        else
        {
            rightImageView.setVisibility(View.VISIBLE);
            rightImageView.setImageDrawable(rightIcon);
            if (enabled) 
                leftImageView.setImageAlpha(0xff);
            else
                leftImageView.setImageAlpha(0x82); // 51% opacity
        }
        
        // The divider is only touched when it must be hidden; otherwise the layout's own setting
        // stays.
        if (hideDivider)
        {
            View divider = view.findViewById(R.id.divider);
            divider.setVisibility(View.GONE);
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
