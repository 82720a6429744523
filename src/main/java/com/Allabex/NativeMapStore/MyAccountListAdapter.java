/*
 * Turns the fragment's map rows into a RecyclerView list, drawing a null entry as a loading row
 * and every other entry as a map row. Rows change only through updateList, which replaces them
 * all, and addProgressItem, which appends the null marker. Taps go to the listener given to the
 * constructor, and selection state comes from the shared RecyclerViewSelectionSupport.
 */
package com.Allabex.NativeMapStore;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.R;
import com.Allabex.UI.RecyclerViewSelectionSupport;

import java.util.ArrayList;
import java.util.List;

public class MyAccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    List<MapItem> items = new ArrayList<>();
    private RecyclerViewSelectionSupport selectionSupport = null;
    /**
     * Set once setSelectionSupport is called and cleared by the fragment when action mode ends.
     * Bound rows hide their download button while it is true.
     */
    boolean selectionChanged = false;

    MyAccountMapItemViewHolder.OnMyAccountMapItemClickedListener itemClickListener;


    public MyAccountListAdapter( MyAccountMapItemViewHolder.OnMyAccountMapItemClickedListener itemClickListener, RecyclerViewSelectionSupport selectionSupport )
    {
        this.itemClickListener  = itemClickListener;
        this.selectionSupport   = selectionSupport;

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            default: {
                View view = inflater.inflate(R.layout.mapstore_my_account_list_item, parent, false);
                return new MyAccountMapItemViewHolder(view,itemClickListener);
            }
            // View type -1 comes from getItemViewType for a null entry. Every other type falls to
            // the default map row layout.
            case -1: {
                View view = inflater.inflate(R.layout.fetching_data_item, parent, false);
                return new FetchingDataItemViewHolder(view);
            }
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        // Loading rows carry no data, so only map rows are bound.
        if (holder instanceof MyAccountMapItemViewHolder) {
            boolean selected = selectionSupport.isItemSelected(position);
            ((MyAccountMapItemViewHolder)holder).bind(items.get(position), selected, selectionChanged);
        }
    }

    @Override public int getItemCount()
    {
        return items.size();
    }

    final void setSelectionSupport(RecyclerViewSelectionSupport selectionSupportImp) {
        selectionChanged = true;
        this.selectionSupport = selectionSupportImp;
        this.notifyDataSetChanged();
    }

    /**
     * Copies the entries instead of keeping the caller's list, so later changes to that list show
     * only after the next updateList.
     */
    public void updateList(List<MapItem> mapItemList) {
        items.clear();
        items.addAll(mapItemList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        if(item != null) {
            return item.getViewType();
        }
        return -1;
    }

    /**
     * Appends a null marker, which getItemViewType turns into the loading row until the next
     * updateList replaces the list.
     */
    public void addProgressItem() {
        items.add(items.size(), null);
        this.notifyDataSetChanged();
    }
}
