/*
 * Turns a list of recent attribute values into rows, picking a separate checked layout for checked
 * items. Each row shows the item's value and hands taps on its text to the item's own click
 * listener.
 */
package com.Allabex.Features.Attributes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Allabex.R;

import java.util.List;

public class RecentAttributeValueAdapter extends ArrayAdapter<RecentAttributeValueItem>
{
    private Context context;
    
    RecentAttributeValueAdapter(Context context, List<RecentAttributeValueItem> items)
    {
        // This layout is passed to the base adapter, but getView inflates its own layouts and
        // never uses it.
        super(context, R.layout.recent_value_item, items);
        this.context = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        RecentAttributeValueItem item = getItem(position);
 
        // Using a Inflater to render a String.
        LayoutInflater _layoutInflater = LayoutInflater.from(context);
        View convertViewRef = null;
        // The checked flag picks the layout; convertView is ignored, so each call inflates a new
        // row.
        if (item.checked)
        {
            convertViewRef = _layoutInflater.inflate(R.layout.recent_value_checked_item, parent, false);
        }
        else
        {
            convertViewRef = _layoutInflater.inflate(R.layout.recent_value_item, parent, false);
        }
        
        // Before displaying, attach the values to that View.
        TextView textView = (TextView)convertViewRef.findViewById(R.id.item_name);

        if (textView != null)
        {
            textView.setText(item.value);
        }
        
        // The listener goes on the text view, not on the whole row.
        textView.setOnClickListener(item.clickListener);
        
        return convertViewRef;
    }
}
