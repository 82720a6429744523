/*
 * A SearchView that reapplies a stored query each time it is expanded as an action view.
 */
package com.Allabex.UI;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * A SearchView that retains query state when the view is closed.
 */
public class MemorizedSearchView extends SearchView {

    private String query = "";

    public MemorizedSearchView(Context context) {
        super(context);
    }

    public MemorizedSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemorizedSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the text, which takes effect on the next expansion.
     */
    public void restoreQuery(String query) {
        this.query = query;
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        // Submits the stored query, which is the empty string if restoreQuery was never called.
        setQuery(query, true);
    }
}
