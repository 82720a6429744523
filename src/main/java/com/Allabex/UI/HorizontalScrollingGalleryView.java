/*
 * Wraps a RecyclerView with a horizontal LinearLayoutManager inside a FrameLayout and keeps the
 * listener that subclasses call from their ViewClickedCallback methods. Both constructors end in
 * init, so the list exists before a subclass constructor sets its adapter.
 */
package com.Allabex.UI;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A gallery that scrolls its items in one horizontal row. Subclasses set the adapter on
 * recyclerView, whose view holders report clicks to onItemClicked and onItemLongClicked; they
 * tell a listener set with setGalleryItemClickedListener.
 */
public abstract class HorizontalScrollingGalleryView extends FrameLayout implements ClickableViewHolder.ViewClickedCallback {

    /**
     * Told about the clicks on the gallery's items, by their position in the gallery.
     */
    public interface GalleryItemClickedListener {

        public void onItemClicked(int galleryIndex, View view);

        public boolean onItemLongClicked(int galleryIndex, View view);
    }

    protected RecyclerView recyclerView = null;
    /**
     * Null until set, and it may be set back to null.
     */
    protected GalleryItemClickedListener itemClickedListener = null;

    /**
     * The framework's inflater uses this constructor for layout XML.
     */
    public HorizontalScrollingGalleryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalScrollingGalleryView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        recyclerView = new RecyclerView(context);
        // Not reversed: position 0 sits at the start of the row.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The list fills the full width, and its height wraps the items.
        addView(recyclerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces any earlier listener; null clears it.
     */
    public void setGalleryItemClickedListener(final GalleryItemClickedListener listener) {
        itemClickedListener = listener;
    }
}
