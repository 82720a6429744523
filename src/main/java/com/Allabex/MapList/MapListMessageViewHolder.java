/*
 * Shows the fixed empty-map-list message when bound. It consumes long clicks by returning true, so
 * nothing further handles them.
 */
package com.Allabex.MapList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;

public class MapListMessageViewHolder extends ClickableViewHolder {

    private TextView messageView = null;
    private Context context = null;

    public MapListMessageViewHolder(View itemView, Context context, ClickableViewHolder.ViewClickedCallback clickCallback) {
        super(itemView, clickCallback);
        messageView = (TextView)itemView.findViewById(R.id.title);
        this.context = context;
    }

    /**
     * The text comes from the context passed at construction, not from any item data.
     */
    public void bind() {
        String text = context.getString(R.string.empty_map_list_message);
        this.messageView.setText(text);
    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }

}
