/*
 * Binds a row that offers to run the current query as a place search. The title is a format string
 * filled in with the query, with the query coloured, and the subtitle goes into the type line. A
 * tap only reports the pressed view to the listener; no item is kept on the holder.
 */
package com.Allabex.Search;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;

import org.apache.commons.lang3.StringUtils;

public class SearchResultsGotoFindPlacesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView titleView = null;
    private TextView typeView = null;

    GotoFindPlacesClickListener clickListener = null;

    public SearchResultsGotoFindPlacesViewHolder(View itemView, GotoFindPlacesClickListener clickListener) {
        super(itemView);

        itemView.findViewById(R.id.search_icon);
        titleView = (TextView) itemView.findViewById(R.id.map_title);
        typeView = (TextView) itemView.findViewById(R.id.item_type);

        this.clickListener = clickListener;
        itemView.setOnClickListener(this);
    }

    public void bindGotoFindPlacesItem(SearchFragment.SearchResultsGotoFindPlacesItem item, String searchText, Context context) {
        // Example: a title of "Look up %s" with query "park" gives "Look up park", and the
        // case-insensitive lookup finds start 8 and end 12 for the span. Accents are not stripped
        // here.
        String titleString = String.format(item.title, searchText);
        Spannable spannable = new SpannableString(titleString);

        int color = ContextCompat.getColor(context, R.color.AllabexMapsAccent);
        int start = StringUtils.indexOfIgnoreCase(titleString, searchText);
        int end = searchText.length() + start;

        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleView.setText(spannable);
        typeView.setText(item.subtitle);
    }

    @Override
    public void onClick(View view) {
        clickListener.onGotoFindPlacesClicked(view);
    }

    public interface GotoFindPlacesClickListener {
        void onGotoFindPlacesClicked(View view);
    }
}
