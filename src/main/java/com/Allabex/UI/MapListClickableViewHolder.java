package com.Allabex.UI;

import android.view.View;

/**
 * Clickable view holder whose callback also reports clicks on inner buttons,
 * identified by the button constants below.
 */
public class MapListClickableViewHolder extends ClickableViewHolder {

    /**
     * Reports which inner button was clicked, as one of the constants below, along with its view
     * and adapter position.
     */
    public interface MapListViewClickedCallback extends ClickableViewHolder.ViewClickedCallback {
        void onItemInnerButtonClicked(int button, View view, int position);
    }

    /**
     * The four values tell apart updating or not updating a single map or a bundle; each must stay
     * distinct.
     */
    public static final int NOT_UPDATE_MAP_BUTTON = 2;
    public static final int UPDATE_MAP_BUTTON = 1;
    public static final int UPDATE_BUNDLE_BUTTON = 3;
    public static final int NOT_UPDATE_BUNDLE_BUTTON = 4;

    public MapListClickableViewHolder(View itemView, MapListViewClickedCallback callback) {
        super(itemView, callback);
    }
}
