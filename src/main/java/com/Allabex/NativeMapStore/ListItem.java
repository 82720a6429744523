/*
 * Rows of the store list; each item returns one of three view-type constants.
 */
package com.Allabex.NativeMapStore;

public interface ListItem {
    int MAP_STORE_MAP_ITEM_VIEW_TYPE = 1;
    int MAP_STORE_CATEGORY_ITEM_VIEW_TYPE = 2;
    int MAP_STORE_SPACER_ITEM_VIEW_TYPE = 3;
    int getViewType();
}
