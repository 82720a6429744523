/*
 * Holds a symbol-set header row. The constructor looks up the header text view once, and bind
 * writes the set's name into it for each reuse.
 */
package com.Allabex.Symbology;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.Model.SymbolSet;
import com.Allabex.R;

class SelectSymbolSetItemViewHolder extends RecyclerView.ViewHolder
{
    private TextView headerView = null;

    public SelectSymbolSetItemViewHolder(View itemView)
    {
        super(itemView);
        headerView = (TextView)itemView.findViewById(R.id.select_symbol_header);
    }

    public void bind(SymbolSet symbolSet) {
        headerView.setText(symbolSet.name);
    }
}
