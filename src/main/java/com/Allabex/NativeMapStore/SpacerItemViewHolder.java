/*
 * RecyclerView holder for spacer rows. The constructor looks up the title and description text
 * views once in the given layout, and bind copies a SpacerItem's two strings into them each time
 * it is bound.
 */
package com.Allabex.NativeMapStore;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;

public class SpacerItemViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;
    private final TextView descriptionView;

    SpacerItemViewHolder(View spacerLayout) {
        super(spacerLayout);
        titleView = spacerLayout.findViewById(R.id.title);
        descriptionView = spacerLayout.findViewById(R.id.description);
    }

    public void bind(SpacerItem spacerItem) {
        titleView.setText(spacerItem.getTitle());
        descriptionView.setText(spacerItem.getDescription());
    }
}
