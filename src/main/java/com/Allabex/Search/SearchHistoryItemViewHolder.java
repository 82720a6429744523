/*
 * Shows one saved search string in a list row and reports a tap anywhere on the row, together with
 * the bound history entry, to the listener given at construction.
 */
package com.Allabex.Search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.Model.SearchHistory;
import com.Allabex.R;

public class SearchHistoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private TextView historyText = null;
    private SearchHistory history = null;

    HistoryItemClickListener listener = null;

    public SearchHistoryItemViewHolder(View itemView, HistoryItemClickListener listener) {
        super(itemView);

        itemView.findViewById(R.id.history_icon);
        historyText = (TextView) itemView.findViewById(R.id.history_text);

        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    /**
     * Has to run before any tap, since onClick passes the stored entry; rebinding a recycled
     * holder replaces that entry.
     */
    public void bindHistoryItem(SearchHistory history)
    {
        this.history = history;
        historyText.setText(history.searchString);
    }

    @Override
    public void onClick(View v) {
        listener.onHistoryItemClicked(v, this.history);
    }

    /**
     * Implemented by whoever owns the list, to react when a stored search is chosen again.
     */
    public interface HistoryItemClickListener {
        void onHistoryItemClicked(View view, SearchHistory history);
    }
}
