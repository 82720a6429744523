/*
 * Holds the views of one folder row and gives the adapter two helpers: a scale factor for a pin
 * overlay and a way to hide the import progress views. The adapter sets `context` and does all the
 * binding itself, reading these view fields directly. The views are looked up once from the
 * inflated layout, and any ID missing from the layout leaves its field null, which the adapter
 * checks for most fields before use.
 */
package com.Allabex.Features.Layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;

import java.util.List;

class LayerItemViewHolder extends ClickableViewHolder {
    TextView titleView;
    TextView itemsView;
    TextView attachedMapsView;
    ImageView thumbnailView;

    RelativeLayout progressLayout;
    ProgressBar progressBar;
    TextView progressText;
    ImageView pauseImage;

    /**
     * Not set by the constructor; the adapter assigns it on each bind before using it to resolve
     * colours, strings and drawables.
     */
    Context context;

    /**
     * Read by the adapter to decide whether the folder title is highlighted as a default layer on
     * any of these maps.
     */
    List<Map> maps;

    LayerItemViewHolder(View view, ViewClickedCallback clickedCallback, List<Map> maps) {
        super(view, clickedCallback);

        titleView = (TextView) view.findViewById(R.id.layer_title);
        itemsView = (TextView) view.findViewById(R.id.layer_items);
        attachedMapsView = (TextView) view.findViewById(R.id.attached_maps);
        thumbnailView = (ImageView) view.findViewById(R.id.item_thumbnail);

        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.import_progress);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        pauseImage = (ImageView) view.findViewById(R.id.pause_image);

        this.maps = maps;
    }

    /**
     * Returns the factor that scales `bitmap` to a width of the default icon's width divided by
     * 3.25. For example, a 130-pixel-wide default icon gives a target of 40 pixels, so an 80-pixel
     * pin gets a factor of 0.5. A zero-width bitmap makes the float division produce infinity
     * instead of throwing.
     */
    static float getScaleFactor(Bitmap bitmap, Bitmap defaultIcon)
    {
        float bitmapWidth = bitmap.getWidth();
        float defaultWidth = defaultIcon.getWidth() / 3.25f;

        return defaultWidth / bitmapWidth;
    }

    /**
     * Uses the holder's own progress layout, so callers must make sure it is not null, as the
     * adapter does. The text becomes INVISIBLE rather than GONE, so it keeps its space within the
     * layout.
     */
    final void hideProgressState(ProgressBar bar, TextView text, ImageView imageView)
    {
        progressLayout.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
        bar.setIndeterminate(false);
        text.setVisibility(View.INVISIBLE);

        // The pause or restart image is cleared so a reused row does not show an old icon if it is
        // made visible again.
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);
    }
}
