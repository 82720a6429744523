/*
 * Feeds a RecyclerView with the icons of one symbol set, sorted by icon name once in the
 * constructor. Every position reports view type 1, so onCreateViewHolder inflates
 * symbol_set_icon_item_view into an EditSymbolSetIconViewHolder. onBindViewHolder then binds the
 * icon at that position.
 */
package com.Allabex.Symbology;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.Model.SymbolSetIcon;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class EditSymbolSetRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SymbolSetIcon> icons = new ArrayList<>();
    private UUID setId = null;

    EditSymbolSetRecyclerAdapter(UUID setId) {

        this.setId = setId;
        // The icon list is loaded only here, so icons changed elsewhere later appear only in a
        // newly created adapter.
        icons = SymbolSetIcon.SortByIconName(SymbolSetIcon.getIconsForSetId(this.setId));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // A view type other than 1 would yield a null holder; getItemViewType returns 1 for every
        // position.
        switch (viewType) {

            case 1:

                View symbolSetIconItemView = inflater.inflate(R.layout.symbol_set_icon_item_view, parent, false);
                vh = new EditSymbolSetIconViewHolder(symbolSetIconItemView);
                break;

            default:
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        SymbolSetIcon icon = icons.get(position);

        EditSymbolSetIconViewHolder controller = (EditSymbolSetIconViewHolder) holder;
        controller.bind(icon);
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }
}
