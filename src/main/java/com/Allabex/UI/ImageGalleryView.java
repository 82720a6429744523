/*
 * Shows a horizontal strip of media thumbnails for a geometry feature. The first cell opens the
 * full media list, and the other cells are photos that can be selected. setFeature builds the
 * inner adapter, which loads the media items behind a null placeholder at position 0, and installs
 * it on the inherited recyclerView. Clicks from the view holders come back to onItemClicked, which
 * either launches MediaItemListActivity or toggles that position in selectionSupport and rebinds.
 * Selection state is keyed by adapter position and is shared by the click handler and
 * onBindViewHolder.
 */
package com.Allabex.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Allabex.Features.Media.MediaItemListActivity;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An implementation of a gallery view which extends the HorizontalScrollingGalleryView.
 */
public class ImageGalleryView extends HorizontalScrollingGalleryView {
    /**
     * Cap on how many recent media items the adapter lists when it has no geometry feature id to
     * key on.
     */
    private static final Long recentMediaLimit = 20L;
    /**
     * Stays null until setFeature runs, so getImageCount and getItem need setFeature to have been
     * called first.
     */
    private ImageSelectionRecyclerAdapter adapter = null;
    private GeometryFeature feature = null;
    /**
     * Set to true only in setFeature; while false, taps on photo cells are ignored and new photo
     * holders get no click callback.
     */
    private boolean selectionEnabled = false;
    /**
     * Tracks selected cells by adapter position; position 0 is never toggled by a click, because
     * clicks there open the list instead.
     */
    RecyclerViewSelectionSupport selectionSupport = new RecyclerViewSelectionSupport();

    public ImageGalleryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGalleryView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFeature(final GeometryFeature geometryFeature) {
        feature = geometryFeature;

        // The view itself is passed as the click callback, so holder clicks come back to
        // onItemClicked; each call builds a fresh adapter and so reloads the media list.
        adapter = new ImageSelectionRecyclerAdapter(feature.geometryFeatureId, this);
        // If the inherited recyclerView is not available yet, the adapter is only stored here and
        // is not attached by this method.
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }

        selectionEnabled = true;
    }

    @Override
    public void onItemClicked(final int position, final View v) {
        final Intent intent = new Intent(getContext(), MediaItemListActivity.class);

        // Position 0 is always the open-list cell, and the extra key depends on the feature type,
        // with Placemark tested first; a null feature, or one of neither type, starts nothing.
        if (0 == position) {
            if (feature instanceof Placemark) {
                intent.putExtra("PLACEMARK_FEATURE_ID", feature.geometryFeatureId);
                getContext().startActivity(intent);
            } else if (feature instanceof MapFeatureGeometry) {
                intent.putExtra("LINE_FEATURE_ID", feature.geometryFeatureId);
                getContext().startActivity(intent);
            }
        } else if (selectionEnabled) {
            // A second click on a selected photo clears its selection.
            final boolean isSelected = selectionSupport.isItemSelected(position);
            selectionSupport.setItemSelected(position, !isSelected);

            // The listener runs after the toggle, so it sees the updated selection.
            if (itemClickedListener != null) {
                itemClickedListener.onItemClicked(position, v);
            }

            // Rebinds every cell so that onBindViewHolder redraws the highlight for the changed
            // position.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Excludes the placeholder at position 0; for example, three media items give an item count of
     * 4 and an image count of 3.
     */
    public int getImageCount() {
        return adapter.getItemCount() - 1;
    }

    /**
     * Takes an adapter position, so 0 returns the null placeholder and photos start at 1.
     */
    public MediaItem getItem(final int position) {
        return adapter.getMediaItem(position);
    }

    /**
     * Consumes long presses without doing anything.
     */
    @Override
    public boolean onItemLongClicked(final int position, final View v) {
        return true;
    }

    /**
     * Keeps a null entry at index 0 followed by the media items, so each list index equals the
     * adapter position and the view type depends on position alone.
     */
    class ImageSelectionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<MediaItem> mediaItems = new ArrayList<>();
        UUID geometryFeatureId = null;
        private ClickableViewHolder.ViewClickedCallback clickCallback;

        /**
         * Loads the list once, here; nothing in this adapter reloads it afterwards.
         */
        ImageSelectionRecyclerAdapter(final UUID geometryFeatureId, final ClickableViewHolder.ViewClickedCallback clickCallback) {
            this.geometryFeatureId = geometryFeatureId;
            this.clickCallback = clickCallback;

            mediaItems.clear();
            // Placeholder for the open-list cell; onBindViewHolder uses this null to tell it apart
            // from photo cells.
            mediaItems.add(null);

            // If we have associated with this adapter a geometry feature id
            // populate the list of media items displayed if that geometry feature
            // does have media items.
            if (this.geometryFeatureId != null) {
                mediaItems.addAll(MediaItem.getMediaItemsForGeometryFeature(this.geometryFeatureId));
            } else {
                // If the adapter is not keyed to a geometry feature,
                // show the recent media items.
                final List<MediaItem> mostRecentMediaItems = MediaItem.getMostRecentMediaItems(recentMediaLimit);
                // A null result leaves only the placeholder, so the gallery shows just the
                // open-list cell.
                if (mostRecentMediaItems != null) {
                    mediaItems.addAll(mostRecentMediaItems);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(R.layout.horizontal_scrolling_gallery_view_item, parent, false);

            // Cells are disabled when the feature's parent folder is locked; PhotoItemViewHolder
            // keeps that disabled state, and onBindViewHolder dims the open-list icon.
            if (feature != null)
                view.setEnabled(!feature.getParentFolder().locked);

            // View types come from getItemViewType: 1 for position 0 and 2 for every other
            // position.
            if (2 == viewType) {
                // Without selection, photos get no callback, which also disables them in the
                // PhotoItemViewHolder constructor.
                if (selectionEnabled) {
                    return new ImageGalleryView.PhotoItemViewHolder(view, clickCallback);
                } else {
                    return new ImageGalleryView.PhotoItemViewHolder(view, null);
                }
            } else if (1 == viewType) {
                return new ImageGalleryView.OpenMediaListViewHolder(view, clickCallback);
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // A non-null item means a photo cell, because only index 0 holds null by construction.
            final MediaItem item = getMediaItem(position);
            final boolean isSelected = selectionSupport.isItemSelected(position);

            if (item != null) {
                ((ImageGalleryView.PhotoItemViewHolder) holder).bind(item, isSelected);
            } else if (position == 0) {
                final OpenMediaListViewHolder otherHolder = (OpenMediaListViewHolder) holder;
                if (item == null) {
                    final Drawable openListIcon =
                            TintUtilities.getDrawableInColor(R.drawable.ic_image_white_36dp, R.color.AllabexMapsAccent, getContext());
                    otherHolder.imageView.setImageDrawable(openListIcon);
                    otherHolder.imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.AllabexMapsGreyTransparent2));

                    // Full opacity (255) when the cell is enabled, and reduced opacity (130 of
                    // 255) when the folder is locked.
                    if (otherHolder.itemView.isEnabled()) {
                        otherHolder.imageView.setImageAlpha(255);
                    } else {
                        otherHolder.imageView.setImageAlpha(130);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return mediaItems.size();
        }

        final MediaItem getMediaItem(int index) {
            return mediaItems.get(index);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Holder for the first cell; onBindViewHolder fills in its icon and background.
     */
    class OpenMediaListViewHolder extends ClickableViewHolder {
        ImageView imageView;

        OpenMediaListViewHolder(final View itemView, ViewClickedCallback clickCallback) {
            super(itemView, clickCallback);
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    class PhotoItemViewHolder extends ClickableViewHolder {
        ImageView imageView;

        PhotoItemViewHolder(final View itemView, ViewClickedCallback clickCallback) {
            super(itemView, clickCallback);
            imageView = (ImageView) itemView.findViewById(R.id.image);

            // A photo stays enabled only when there is a callback to handle its clicks.
            itemView.setEnabled(itemView.isEnabled() && clickCallback != null);
        }

        /**
         * Shows the thumbnail, marks selection with a translucent accent background, and copies
         * the cell's enabled state onto the image.
         */
        public void bind(final MediaItem mediaItem, final boolean isSelected) {
            imageView.setImageBitmap(mediaItem.getThumbnail());

            if (isSelected) {
                imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.AllabexMapsAccentTransparent));
            } else {
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }

            // itemView's enabled flag was fixed in the constructor from the folder lock and from
            // whether a callback was given.
            imageView.setEnabled(itemView.isEnabled());
        }
    }
}
