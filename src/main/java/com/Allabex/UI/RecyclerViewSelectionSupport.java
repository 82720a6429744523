/*
 * Keeps a map from position to selected state, plus a flag saying whether selection is on, for a
 * list that lets the user pick several rows. Adapters record and query selections by position.
 * getSelectedItemsFromAdapter turns the true entries back into items through a lookup the caller
 * supplies.
 */
package com.Allabex.UI;

import android.util.SparseBooleanArray;

import kotlin.jvm.functions.Function1;

import com.Allabex.Features.Media.SparseBooleanArrayParcelable;

import java.util.ArrayList;

/**
 * Object that encapsulates the data and logic required for a RecyclerView (or other AdapterView)
 * to enable multiple selection.
 */
public final class RecyclerViewSelectionSupport {

    private final SparseBooleanArrayParcelable selectedItems = new SparseBooleanArrayParcelable();

    private Boolean itemSelectable = false;

    public final boolean isItemSelectable() {
        if (itemSelectable == null) {
            throw new NullPointerException();
        }

        return itemSelectable;
    }

    public final void setItemSelectable(boolean itemSelectable) {
        this.itemSelectable = itemSelectable;
    }

    public final SparseBooleanArray getCheckedItemPositions() {
        // Returns the live map, so changes made through it show up here and the other way round.
        return selectedItems;
    }

    public final void setItemSelected(int position, Boolean isSelected) {
        selectedItems.put(position, isSelected);
    }

    public final boolean isItemSelected(int position) {
        return selectedItems.get(position);
    }

    public final void clearChoices() {
        selectedItems.clear();
    }

    public final <T> ArrayList<T> getSelectedItemsFromAdapter(int countOfItems, Function1<? super Integer, ? extends T> getAdapterItem) {
        ArrayList<T> selectedItems = new ArrayList<>();

        // Example: with countOfItems 3 and entries {1: true, 2: false, 4: true}, only key 1 passes
        // both checks, so the result holds one item; key 4 is skipped as out of range.
        for (int i = 0, n = this.selectedItems.size(); i < n; i++) {
            if (this.selectedItems.valueAt(i)) {
                int key = this.selectedItems.keyAt(i);
                if (key >= 0 && key <= countOfItems - 1) {
                    selectedItems.add(getAdapterItem.invoke(key));
                }
            }
        }
        return selectedItems;
    }
}
