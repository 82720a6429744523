/*
 * Supplies the rows of the symbol-set management list and reorders sets when a row is dragged. It
 * loads the sets through SymbolSet.getAllSets(true) and binds each one to a
 * ManageSymbolSetItemViewHolder, together with its selection state and a shared map of progress
 * receivers. The adapter owns that map and passes it to every holder on bind. reload unregisters
 * and empties the map before it replaces the list. A drag move is applied to the in-memory list
 * and to SymbolSet through the same adjacent swaps, so the two orders stay aligned.
 */
package com.Allabex.Symbology;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.Allabex.Model.SymbolSet;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.DragDropSupport.ItemTouchHelperAdapter;
import com.Allabex.UI.DragDropSupport.OnStartDragListener;
import com.Allabex.UI.ProgressReceiver;
import com.Allabex.UI.RecyclerViewSelectionSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ManageSymbolSetsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private final int TYPE_ITEM = 1;
    private List<SymbolSet> symbolSets = new ArrayList<>();
    /**
     * Handed to each holder in onBindViewHolder. Its receivers are unregistered from
     * LocalBroadcastManager, and the map emptied, only in clearProgressReceivers.
     */
    private Map<ProgressBar, ProgressReceiver> progressReceivers = new HashMap<>();
    private Context context = null;
    private ClickableViewHolder.ViewClickedCallback clickCallback = null;
    private OnStartDragListener dragListener;

    RecyclerViewSelectionSupport selectionSupport = null;

    ManageSymbolSetsRecyclerAdapter(Context context, RecyclerViewSelectionSupport selectionSupport, ClickableViewHolder.ViewClickedCallback clickCallback, OnStartDragListener dragListener){
        // reload runs before context is assigned. This works because progressReceivers is still
        // empty, so clearProgressReceivers never reaches the LocalBroadcastManager call with a
        // null context.
        this.reload();
        this.context = context;
        this.clickCallback = clickCallback;
        this.selectionSupport = selectionSupport;
        this.dragListener = dragListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if(viewType == TYPE_ITEM) {
            View dataItemView = inflater.inflate(R.layout.symbol_set_item_view, parent, false);
            return new ManageSymbolSetItemViewHolder(dataItemView, parent.getContext(), this.clickCallback, this.dragListener);
        }
        else
            return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        boolean isSelected = this.selectionSupport.isItemSelected(position);

        SymbolSet symbolSet = symbolSets.get(position);
        ((ManageSymbolSetItemViewHolder)holder).bind(symbolSet, this.progressReceivers, isSelected);
    }

    /**
     * Each receiver is unregistered and told to stop showing progress before the map is cleared,
     * so no entry survives into the reloaded list.
     */
    private void clearProgressReceivers() {
        for (ProgressBar key : this.progressReceivers.keySet()) {
            ProgressReceiver receiver = this.progressReceivers.get(key);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
            receiver.setDisplayProgress(false);
        }
        this.progressReceivers.clear();
    }

    @Override
    public int getItemCount() {
        return this.symbolSets.size();
    }

    final void reload(){
        clearProgressReceivers();
        this.symbolSets = SymbolSet.getAllSets(true);
        this.notifyDataSetChanged();
    }

    public SymbolSet getItem(int position){
        return this.symbolSets.get(position);
    }

    // -- ItemTouchHelperAdapter
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Walks the item one slot at a time. Moving 2 to 5 swaps (2,3), (3,4) and (4,5): the set
        // from 2 lands at 5, and those at 3 to 5 shift up by one. SymbolSet.swap gets the same
        // index pairs, so its order follows the list.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.symbolSets, i, i + 1);
                SymbolSet.swap(i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.symbolSets, i, i - 1);
                SymbolSet.swap(i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }
}
