/*
 * Passes the context and orientation straight to the support library's DividerItemDecoration and
 * adds no behaviour of its own.
 */
package com.Allabex.UI;

import android.content.Context;

/**
 * The line drawn between the items of a list: the theme's list divider, after every item, for a
 * list of the given orientation (0 horizontal, 1 vertical, as LinearLayoutManager's).
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
