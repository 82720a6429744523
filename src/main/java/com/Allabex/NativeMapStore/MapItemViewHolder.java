/*
 * Binds one map store row: it shows a map item's title, description and thumbnail, an install or
 * price label, and a marker telling whether the device's last known location lies inside the
 * item's boundary. bind fills each view the row layout has and skips any it lacks, and it keeps
 * the item so that a tap on the row hands it to the listener given at construction. A thumbnail
 * that is not loaded yet is downloaded on the shared thread pool, and the task is kept so the next
 * bind of this recycled row can cancel it. The price comes from the item's cached string or from
 * the purchase manager, whose answer is stored back on the item.
 */
package com.Allabex.NativeMapStore;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapServices.Generated.MeasurementService;
import com.Allabex.AllabexMaps;
import com.Allabex.Model.Map;
import com.Allabex.NativeMapStore.Generated.PointRecord;
import com.Allabex.R;
import com.Allabex.Utilities.ConfigurationUtils;

import java.util.ArrayList;

public class MapItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnMapItemClickedListener {
        void OnMapItemClicked(View view, MapItem mapItem);
    }

    private MapItem currentItem;

    private final TextView titleView;
    private final TextView descriptionView;
    private final ImageView thumbnailView;
    private final TextView priceView;
    private final TextView onMapView;
    private final OnMapItemClickedListener listener;
    /**
     * Pending thumbnail download, or null when the bound item already had its bitmap.
     */
    private AsyncTask thumbnailTask;

    MapItemViewHolder(View v, OnMapItemClickedListener listener) {
        super(v);
        titleView = v.findViewById(R.id.title);
        descriptionView = v.findViewById(R.id.description);
        thumbnailView = v.findViewById(R.id.thumbnail);
        priceView = v.findViewById(R.id.price);
        onMapView = v.findViewById(R.id.on_map);

        // The whole row is the click target; onClick passes currentItem, which stays null until
        // bind first gets a non-null item.
        v.setOnClickListener(this);
        this.listener = listener;
    }

    /**
     * A null item returns at once, so the row keeps showing whatever it bound last.
     */
    public void bind(MapItem item, NativePurchaseManager purchaseManager) {
        if (item == null) {
            return;
        }
        currentItem = item;

        if (titleView != null) {
            titleView.setText(currentItem.getTitle());
        }
        if (descriptionView != null) {
            descriptionView.setText(currentItem.getDescription());
        }
        if (thumbnailView != null) {

            // Bind thumbnail from the map item, downloading it if it is not loaded yet. A download
            // still running for the item the row showed before is cancelled, so its image cannot
            // land here, and the old image is cleared while the new one loads.
            if (thumbnailTask != null) {
                // cancel(false) does not interrupt a download already running, but it marks the
                // task cancelled, so AsyncTask calls onCancelled instead of onPostExecute when it
                // ends.
                thumbnailTask.cancel(false);
            }
            thumbnailTask = null;
            if (currentItem.getThumb() != null) {
                thumbnailView.setImageBitmap(currentItem.getThumb());
            } else {
                DownloadImageTask.PostFilter filter = DownloadImageTask.PostFilter.None;
                // An item with more than one content entry gets the bundle post filter; zero or
                // one keeps None.
                if (currentItem.getContentsCount() > 1) {
                    filter = DownloadImageTask.PostFilter.BundleStyle;
                }

                // This branch is reached only when getThumb() returned null, so defaultImage is
                // null here.
                Bitmap defaultImage = currentItem.getThumb();
                thumbnailView.setImageDrawable(null);
                // The thread pool executor lets downloads for several rows run in parallel instead
                // of queueing on AsyncTask's serial executor.
                thumbnailTask = new DownloadImageTask(defaultImage, thumbnailView, filter, AllabexMaps.getAppContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentItem.getThumbUrl());
            }
        }
        if (priceView != null) {
            // The checks are ordered: an installed product shows installed, even if it is paid,
            // then install when every map may be installed, then free for an empty SKU, and only
            // then a price.
            if (Map.productExists(currentItem.getProductId())) {
                priceView.setText(R.string.mapstore_map_list_item_installed);
            } else if (ConfigurationUtils.canInstallAllMaps()) {
                priceView.setText(R.string.install_button_text);
            } else if (currentItem.getSku().isEmpty()) {
                priceView.setText(AllabexMaps.getAppContext().getString(R.string.free));
            } else {
                // Attempt to get the price from the cached value on the item.
                if (currentItem.getPrice() != null && !currentItem.getPrice().isEmpty()) {
                    priceView.setText(currentItem.getPrice());
                } else if (purchaseManager.doesDeviceSupportPurchasing()) {
                    // If we don't have a cached price, request the localized price from the
                    // purchase manager.
                    currentItem.setPrice(purchaseManager.getLocalizedPriceForSku(currentItem.getSku()));
                    // A null localized price shows the invalid label, and the null stays on the
                    // item, so the next bind asks the purchase manager again.
                    if (currentItem.getPrice() == null) {
                        priceView.setText(R.string.mapstore_map_list_item_invalid);
                    } else {
                        priceView.setText(currentItem.getPrice());
                    }
                } else {
                    // Without purchase support the cached value is shown as it is, even when it is
                    // null or empty.
                    priceView.setText(currentItem.getPrice());
                }
            }
        }

        // Only the first four boundary points are used. With fewer points the on-map marker is
        // hidden.
        if (onMapView != null) {
            boolean onMap = false;
            Vertex loc = getLastKnownVertex();
            if (loc != null && currentItem.getBoundary() != null && currentItem.getBoundary().size() >= 4) {
                ArrayList<PointRecord> boundary = currentItem.getBoundary();
                // The points are passed in the order 1, 2, 0, 3, not in list order; any points
                // after index 3 are ignored.
                onMap = MeasurementService.isLocationOnMap(
                        loc,
                        new Vertex(boundary.get(1).getX(), boundary.get(1).getY(), 0, false),
                        new Vertex(boundary.get(2).getX(), boundary.get(2).getY(), 0, false),
                        new Vertex(boundary.get(0).getX(), boundary.get(0).getY(), 0, false),
                        new Vertex(boundary.get(3).getX(), boundary.get(3).getY(), 0, false));
            }
            if (onMap) {
                onMapView.setVisibility(View.VISIBLE);
            } else {
                onMapView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onClick(View v) {
        listener.OnMapItemClicked(v, currentItem);
    }

    /**
     * Uses GPS when that provider is enabled, otherwise network. It returns null when neither is
     * enabled, when no fix is cached, when location permission is missing (SecurityException) or
     * when the app instance or one of its calls gives null (NullPointerException).
     */
    @Nullable
    private static Vertex getLastKnownVertex() {
        Location lastLocation = null;
        Vertex out = null;
        try {

            LocationManager locationManager = (LocationManager) AllabexMaps.getCurrentInstance().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }

            if (lastLocation != null) {
                // Longitude goes into the first coordinate and latitude into the second, with a
                // height of 0.
                out = new Vertex(lastLocation.getLongitude(), lastLocation.getLatitude(), 0, false);
            }
        } catch (SecurityException|NullPointerException e) {
            // do nothing since we're fine to return a null
        }

        return out;
    }

}
