/*
 * Shows the title of a section header row, with no click handling; bindHeader copies the header's
 * title into the view each time the row is bound.
 */
package com.Allabex.Search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;

public class SearchResultHeaderViewHolder extends RecyclerView.ViewHolder {

    TextView titleView = null;

    public SearchResultHeaderViewHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.search_results_header_title);
    }

    public void bindHeader(SearchFragment.SearchResultHeader header) {
        titleView.setText(header.getTitle());
    }
}
