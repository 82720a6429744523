/*
 * Subclasses GridLayoutManager and sets the span count inside onLayoutChildren, just before the
 * base layout runs, from the current width and column width. setColumnWidth only marks the count
 * as stale.
 */
package com.Allabex.UI;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A vertical grid that fits as many columns of the given width as the list is wide, at least one.
 * The column count is worked out again whenever the list's width or the column width changes.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private boolean columnWidthChanged = true;
    /**
     * -1 never equals a measured width, so the first measured layout always recounts.
     */
    private int lastWidth = -1;

    /**
     * @param columnWidth the width of one column in pixels
     */
    public GridAutofitLayoutManager(Context context, int columnWidth) {
        // The span count is set on the first layout, once the width is known.
        super(context, 1);
        setColumnWidth(columnWidth);
    }

    public void setColumnWidth(int newColumnWidth) {
        // Zero, negative or unchanged widths are ignored.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            columnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        // Skipped while the width is still 0.
        if (columnWidth > 0 && width > 0 && (columnWidthChanged || width != lastWidth)) {
            int totalSpace = width - getPaddingRight() - getPaddingLeft();
            // For example, a width of 1080 with padding 24 on each side and a column of 300 gives
            // 1032 / 300 = 3 columns. A list narrower than one column still gets 1.
            setSpanCount(Math.max(1, totalSpace / columnWidth));
            columnWidthChanged = false;
            lastWidth = width;
        }
        super.onLayoutChildren(recycler, state);
    }
}
