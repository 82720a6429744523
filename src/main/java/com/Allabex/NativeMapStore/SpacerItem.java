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
        // 3 identifies spacer rows among the list item types and must stay unique.
        return 3;
    }
}
