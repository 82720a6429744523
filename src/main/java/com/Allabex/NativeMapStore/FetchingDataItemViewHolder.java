/*
 * RecyclerView holder that only wraps the given row view, with no fields or binding.
 */
package com.Allabex.NativeMapStore;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FetchingDataItemViewHolder extends RecyclerView.ViewHolder
{
    public FetchingDataItemViewHolder(View itemView)
    {
        super(itemView);
    }
}
