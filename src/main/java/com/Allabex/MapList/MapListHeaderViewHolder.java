/*
 * Holds a list header row whose title is set by bind; the row view is disabled in the constructor.
 */
package com.Allabex.MapList;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;

public class MapListHeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView mTitle;

    public MapListHeaderViewHolder(View itemView) {
        super(itemView);
        mTitle = (TextView)itemView.findViewById(R.id.map_list_header_title);
        itemView.setEnabled(false);
    }

    public void bind(String title)
    {
        mTitle.setText(title);
    }
}
