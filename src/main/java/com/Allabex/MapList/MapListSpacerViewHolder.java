/*
 * Holds a spacer row of the map list: the row view is disabled and its one title text view is set
 * by bind.
 */
package com.Allabex.MapList;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;

public class MapListSpacerViewHolder extends RecyclerView.ViewHolder
{
    public TextView mTitle;

    public MapListSpacerViewHolder(View itemView)
    {
        super(itemView);

        mTitle = itemView.findViewById(R.id.map_list_spacer_title);
        itemView.setEnabled(false);
    }

    public void bind(String title)
    {
        mTitle.setText(title);
    }
}
