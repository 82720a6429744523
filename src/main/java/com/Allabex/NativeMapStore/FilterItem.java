/*
 * Category filter row whose checked state is restored from default shared preferences under a key
 * built from its id.
 */
package com.Allabex.NativeMapStore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;

class FilterItem implements ListItem {

    int id;
    String label;
    boolean selected = true;

    FilterItem(String label, int id, Context context){
        this.label = label;
        this.id = id;
        // With nothing stored the item starts unselected; for example, id 7 reads the key
        // MAP_STORE_FILTER_PREF_ID_7.
        selected = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getPreferenceKey(), false);
    }

    @SuppressLint("DefaultLocale")
    final String getPreferenceKey() {
        return String.format("MAP_STORE_FILTER_PREF_ID_%1$d", id);
    }

    @Override
    public int getViewType() {
        return MAP_STORE_CATEGORY_ITEM_VIEW_TYPE;
    }
}
