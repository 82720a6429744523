/*
 * Holds the views for one map row in the list: name, info, thumbnail, conversion progress, pause
 * image and an update prompt. The update and no-update buttons send their clicks to the list
 * callback with the row's adapter position and codes 1 and 2. hideConversionViews is a static
 * helper for resetting the progress views of any row.
 */
package com.Allabex.MapList;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.MapListClickableViewHolder;

/**
 * This represents a map item in the map list recycler view. It contains fields for data associated with the map.
 */
class MapItemViewHolder extends ClickableViewHolder {

    Context context = null;
    TextView nameView;
    TextView infoView;
    ImageView thumbnail;
    ProgressBar conversionProgress;
    TextView progressText;
    ImageView pauseImage;
    RelativeLayout updatePanel = null;
    Button updateButton = null;
    Button noUpdateButton = null;

    /**
     * Kept separately so the inner buttons can report to the same callback the base class
     * receives.
     */
    private MapListClickableViewHolder.MapListViewClickedCallback clickCallback;

    MapItemViewHolder(View itemView, MapListClickableViewHolder.MapListViewClickedCallback clickCallback) {
        super(itemView, clickCallback);

        this.clickCallback = clickCallback;
        nameView = (TextView)itemView.findViewById(R.id.item_name);
        thumbnail = (ImageView)itemView.findViewById(R.id.item_thumbnail);
        conversionProgress = (ProgressBar)itemView.findViewById(R.id.conversionProgress);
        progressText = (TextView) itemView.findViewById(R.id.progressText);
        infoView = (TextView)itemView.findViewById(R.id.item_info);
        pauseImage = (ImageView) itemView.findViewById(R.id.pauseImage);
        updatePanel = (RelativeLayout)itemView.findViewById(R.id.updateMapPanel);
        updateButton = (Button)itemView.findViewById(R.id.updateMapButton);
        noUpdateButton = (Button)itemView.findViewById(R.id.noUpdateMapButton);

        noUpdateButton.setPaintFlags(noUpdateButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (updateButton != null) {
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row view is passed on, not the button, and 1 marks the update button.
                    onButtonClicked(itemView, 1);
                }});
        }

        if (noUpdateButton != null) {
            noUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 2 marks the no-update choice.
                    onButtonClicked(itemView, 2);
                }});
        }
    }

    /**
     * Does nothing without a callback. getAdapterPosition can be RecyclerView.NO_POSITION if the
     * row is not bound.
     */
    public void onButtonClicked(View view, int i) {
        if (clickCallback != null) {
            clickCallback.onItemInnerButtonClicked(getAdapterPosition(), view, i);
        }
    }

    /**
     * Hides both views and clears indeterminate mode and the pause bitmap, so a reused row starts
     * without leftover conversion state.
     */
    static void hideConversionViews(ProgressBar conversionProgress, ImageView pauseImage)
    {
        conversionProgress.setVisibility(View.GONE);
        conversionProgress.setIndeterminate(false);

        pauseImage.setImageBitmap(null);
        pauseImage.setVisibility(View.GONE);
    }
}
