/*
 * Feeds map search results to a RecyclerView as map rows mixed with spacer rows. updateList
 * rebuilds the rows from the results and from the home fragment's state: in the phone layout a
 * blank spacer comes first, then the maps, then a trailing spacer that is blank or, with no
 * results, carries the no-maps message. For example, three maps on a phone give five rows, and no
 * maps in another layout give one message row. Map rows are bound with the purchase manager so
 * their price labels can be looked up.
 */
package com.Allabex.NativeMapStore;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;

public class MapStoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<ListItem> items = new ArrayList<>();

    private NativePurchaseManager purchaseManager;
    private MapItemViewHolder.OnMapItemClickedListener listener;

    MapStoreListAdapter(NativePurchaseManager purchaseManager, MapItemViewHolder.OnMapItemClickedListener listener)
    {
        this.purchaseManager = purchaseManager;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType)
        {
            // A map row, and every other type becomes a spacer.
            case ListItem.MAP_STORE_MAP_ITEM_VIEW_TYPE:
                view = inflater.inflate(R.layout.mapstore_list_map_item, parent, false);
                return new MapItemViewHolder(view, listener);
            default:
                view = inflater.inflate(R.layout.mapstore_list_spacer_item, parent, false);
                return new SpacerItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ListItem item = items.get(position);
        if (holder instanceof MapItemViewHolder)
        {
            ((MapItemViewHolder)holder).bind((MapItem) item, purchaseManager);
        }
        else if (holder instanceof SpacerItemViewHolder)
        {
            ((SpacerItemViewHolder)holder).bind((SpacerItem) item);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void updateList(List<MapItem> newItems, NativeMapStoreHomeFragment fragment)
    {
        items.clear();
        // A fragment that is not added gets an empty list, and no getString call runs, since
        // getString throws on a detached fragment.
        if (!fragment.isAdded())
        {
            notifyDataSetChanged();
            return;
        }

        // add a spacer at the beginning of the list for phone layout only
        if(fragment.getLayoutType() == NativeMapStoreHomeFragment.ELayoutType.ePhone)
        {
            items.add(new SpacerItem(" ", " "));
        }

        items.addAll(newItems);
        if (newItems.size() == 0)
        {
            items.add(new SpacerItem(fragment.getString(R.string.no_maps_found),
                    fragment.getString(R.string.no_maps_found_message)));
        }
        else
        {
            items.add(new SpacerItem(" ", " "));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The row type comes from each item, so MAP_STORE_MAP_ITEM_VIEW_TYPE selects a
        // MapItemViewHolder and any other type a spacer.
        return items.get(position).getViewType();
    }
}
