/*
 * A RecyclerView row holder that registers itself as both click and long-click listener on its
 * item view. It forwards each event, with the holder's adapter position, to the callback given at
 * construction.
 */
package com.Allabex.UI;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public interface ViewClickedCallback {

        public void onItemClicked(int position, View view);

        public boolean onItemLongClicked(int position, View view);
    }

    private ViewClickedCallback callback;

    public ClickableViewHolder(View itemView, ViewClickedCallback callback) {
        super(itemView);
        this.callback = callback;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped when no callback was given or the view is not clickable.
        if( callback != null && view.isClickable() ) {
            callback.onItemClicked(super.getAdapterPosition(), view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if( callback != null && view.isLongClickable() ) {
            return callback.onItemLongClicked(super.getAdapterPosition(), view);
        }
        // False leaves the long click unconsumed, so other handlers still see it.
        return false;
    }
}
