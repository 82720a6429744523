/*
 * Immutable list entry that holds a title and description for a spacer row. It reports the spacer
 * view type so a list can tell it apart from other ListItem kinds.
 */
package com.Allabex.NativeMapStore;

public class SpacerItem implements ListItem {
    private final String title;
    private final String description;

    public SpacerItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public int getViewType() {
        return MAP_STORE_SPACER_ITEM_VIEW_TYPE;
    }
}
