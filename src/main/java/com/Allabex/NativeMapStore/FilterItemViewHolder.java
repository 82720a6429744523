/*
 * Binds a FilterItem to a checkbox row and reports toggles to the given listener. Every checked
 * change is written back into the bound item, but the listener hears only changes made outside
 * bind.
 */
package com.Allabex.NativeMapStore;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.Allabex.R;

/**
 * ViewHolder for the Category rows
 */
public class FilterItemViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener
{
    private OnCategoryClickedListener categoryListener;
    private FilterItem item;
    private CheckBox checkBox;
    private boolean listening = true;

    public interface OnCategoryClickedListener {
        void onCategoryClicked(View view, FilterItem filterItem);
    }

    public FilterItemViewHolder(View itemView, OnCategoryClickedListener categoryListener)
    {
        super(itemView);

        checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
        this.categoryListener = categoryListener;
        checkBox.setOnCheckedChangeListener(this);
    }

    public void bind(FilterItem item){
        this.item = item;
        checkBox.setText(item.label);
        // The flag is cleared around setChecked, so refreshing a recycled row does not look like a
        // click.
        listening = false;
        checkBox.setChecked(item.selected);
        listening = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean val){
        // The item is updated even during bind, where it only receives the value it already held.
        item.selected = val;
        if(listening){
            categoryListener.onCategoryClicked(checkbox, item);
        }
    }
}
