/*
 * Shows category filter rows in a RecyclerView; each row is inflated from the filter item layout
 * and bound through FilterItemViewHolder, and its taps go to the listener given at construction.
 * updateList replaces the whole list and redraws it.
 */
package com.Allabex.NativeMapStore;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;

public class MapStoreFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    List<ListItem> items = new ArrayList<>();
    FilterItemViewHolder.OnCategoryClickedListener categoryListener;

    MapStoreFilterAdapter(FilterItemViewHolder.OnCategoryClickedListener listener)
    {
        categoryListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.mapstore_filter_item, parent, false);
        // Every view type gets a FilterItemViewHolder, so every item must be a FilterItem or the
        // cast in onBindViewHolder throws.
        return new FilterItemViewHolder(view, categoryListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ListItem item = items.get(position);
        if (holder instanceof FilterItemViewHolder)
        {
            ((FilterItemViewHolder)holder).bind((FilterItem)item);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void updateList(List<ListItem> newItems)
    {
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // only show after the next updateList.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).getViewType();
    }
}
