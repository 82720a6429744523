/*
 * Shows one OpenStreetMap search result as a title and an address line, and on a tap passes the
 * row view and the bound result to the listener.
 */
package com.Allabex.Search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;

public class SearchResultOsmResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;
    private final TextView addressView;

    private OsmResultItemClickListener clickListener = null;
    /**
     * Set by bindFindPlacesResult and read by onClick, so it holds whichever result this recycled
     * holder was bound to last.
     */
    private OpenStreetMapsSearchResult result;

    public SearchResultOsmResultViewHolder(View itemView, OsmResultItemClickListener clickListener) {
        super(itemView);

        itemView.findViewById(R.id.search_icon);
        titleView = (TextView) itemView.findViewById(R.id.map_title);
        // The address goes into the item_type view, because this holder uses the result row layout
        // that the other result holders share.
        addressView = (TextView) itemView.findViewById(R.id.item_type);

        this.clickListener = clickListener;
        itemView.setOnClickListener(this);
    }

    public void bindFindPlacesResult(OpenStreetMapsSearchResult result) {
        this.result = result;
        titleView.setText(result.mTitle);
        addressView.setText(result.mAddress);
    }

    @Override
    public void onClick(View v) {
        clickListener.onOsmResultItemClicked(v, result);
    }

    public interface OsmResultItemClickListener {
        void onOsmResultItemClicked(View view, OpenStreetMapsSearchResult searchResult);
    }
}
