/*
 * Each search captures its keyword or the visible bounds, plus categories, scope and language,
 * into a command; startSearch runs it as a MapStoreAsyncTask on the thread-pool executor under a
 * new latestSearchId. onMapStoreTaskComplete discards any result that isn't from the latest task,
 * turns the records into MapItems, replaces the pins and hands the items to the parent home
 * fragment's list. The parent holds the shared loading state: startSearch calls its startLoading,
 * and every finished task counts down its pendingRequests. Area searches need the map from
 * onMapReady; until then they do nothing.
 */
package com.Allabex.NativeMapStore;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.Generated.BoundsRecord;
import com.Allabex.NativeMapStore.Generated.MapScopePolicyEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.PointRecord;
import com.Allabex.NativeMapStore.Generated.ProductDetailsRequestSourceEnum;
import com.Allabex.NativeMapStore.Generated.SearchItemRecord;
import com.Allabex.NativeMapStore.Generated.SearchResultsRecord;
import com.Allabex.Utilities.NetworkUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The map store's search map. With a keyword it searches the store by keyword (near the current
 * position when there is one); with none it searches the area that the map shows, again whenever
 * the map stops moving. Each result is a pin on the map and a row of the parent's list.
 */
public class MapStoreMapFragment extends MapStoreMapBaseFragment implements MapStoreAsyncTask.MapStoreTaskComplete<SearchResultsRecord>
{
    /**
     * The keyword of the current search; empty for a search of the map's area.
     */
    String mCurrentSearchKeyword = "";

    private ArrayList<Integer> categoryIds = new ArrayList<>();
    private MapScopePolicyEnum mapScopePolicy = MapScopePolicyEnum.ALLMAPS;

    /**
     * Only the results of the latest search are shown.
     */
    private int latestSearchId = 0;
    /**
     * Set by each search that starts and read when results arrive; results of older tasks are
     * discarded, so they never use a newer value.
     */
    private boolean zoomToResults = false;

    /**
     * Only these pins are removed when new results come; other markers on the map are left alone.
     */
    private final ArrayList<Marker> resultMarkers = new ArrayList<>();

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.map = googleMap;
        map.setOnCameraIdleListener(this::onCameraIdle);
        map.setOnMarkerClickListener(this::onMarkerClick);
        map.setOnInfoWindowClickListener(this::onInfoWindowClick);

        updateLocationMarker();
        if (currentLocation != null)
        {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 8f));
        }

        // An area search follows from the camera becoming idle.
        if (!mCurrentSearchKeyword.isEmpty())
        {
            // A keyword set before the map was ready is searched now, zooming to its results; with
            // no keyword, the camera's idle starts the area search instead.
            performSearch(mCurrentSearchKeyword, true);
        }
    }

    /**
     * Searches by keyword, or the map's area when the keyword is empty. The keyword is kept as the
     * last search query.
     *
     * @param zoomToResults whether the map then moves to show all of the results
     */
    public void performSearch(String keyword, boolean zoomToResults)
    {
        // Null counts as empty, and empty means an area search.
        mCurrentSearchKeyword = (keyword == null) ? "" : keyword;
        if (getActivity() != null)
        {
            // Saved even when empty; skipped while the fragment is detached.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString("MAP_STORE_LAST_SEARCH_QUERY", mCurrentSearchKeyword).apply();
        }

        if (mCurrentSearchKeyword.isEmpty())
        {
            performBoundarySearch();
            return;
        }

        // Copied into finals now, so a later setSearchParameters or keyword doesn't change a
        // search already running.
        final String searchKeyword = mCurrentSearchKeyword;
        final ArrayList<Integer> ids = new ArrayList<>(categoryIds);
        final MapScopePolicyEnum scope = mapScopePolicy;
        final String language = Locale.getDefault().getLanguage();
        if (currentLocation != null)
        {
            final double latitude = currentLocation.getLatitude();
            final double longitude = currentLocation.getLongitude();
            startSearch(() -> AllabexMaps.getMapStoreInterface().PerformKeywordSearch(searchKeyword, latitude, longitude, scope, ids, language), zoomToResults);
        }
        else
        {
            startSearch(() -> AllabexMaps.getMapStoreInterface().PerformKeywordSearchNoPosition(searchKeyword, scope, ids, language), zoomToResults);
        }
    }

    /**
     * Searches the area that the map shows. Does nothing before the map is ready.
     */
    public void performBoundarySearch()
    {
        if (map == null)
        {
            return;
        }
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        // BoundsRecord takes west longitude, south latitude, east longitude and north latitude, in
        // that order.
        final BoundsRecord bounds = new BoundsRecord(visible.southwest.longitude, visible.southwest.latitude,
                visible.northeast.longitude, visible.northeast.latitude);
        final ArrayList<Integer> ids = new ArrayList<>(categoryIds);
        final MapScopePolicyEnum scope = mapScopePolicy;
        final String language = Locale.getDefault().getLanguage();
        // Area searches never move the camera to their results; a move would end in another idle
        // and so another search.
        startSearch(() -> AllabexMaps.getMapStoreInterface().PerformNearbySearch(bounds, scope, ids, language), false);
    }

    /**
     * Moves the map to the current position, if there is one.
     */
    public void zoomToCurrentPosition()
    {
        if (map != null && currentLocation != null)
        {
            updateLocationMarker();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 10f));
        }
    }

    /**
     * Sets the categories and the free-only scope of later searches, and repeats the current one.
     */
    public void setSearchParameters(ArrayList<Integer> categoryIds, MapScopePolicyEnum mapScopePolicy)
    {
        // A copy of the caller's list; null means no categories, and a null scope means ALLMAPS.
        this.categoryIds = (categoryIds == null) ? new ArrayList<>() : new ArrayList<>(categoryIds);
        this.mapScopePolicy = (mapScopePolicy == null) ? MapScopePolicyEnum.ALLMAPS : mapScopePolicy;
        // Repeats the current keyword or area search with the new filters, without moving the map.
        performSearch(mCurrentSearchKeyword, false);
    }

    private void startSearch(MapStoreAsyncTask.MapStoreCommand<SearchResultsRecord> command, boolean zoomToResults)
    {
        NativeMapStoreHomeFragment home = getHomeFragment();
        // Without a network no task starts and latestSearchId stays the same, so a task already
        // running still counts as latest and the old pins stay.
        if (!NetworkUtils.isNetworkAvailable())
        {
            if (home != null)
            {
                home.showNoNetworkState();
            }
            return;
        }

        this.zoomToResults = zoomToResults;
        // Example: searches 3 and 4 start in turn; if 3 finishes after 4 has started, its id no
        // longer matches and its results are dropped.
        latestSearchId++;
        if (home != null)
        {
            home.startLoading();
        }
        new MapStoreAsyncTask<>(command, this, latestSearchId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public void onMapStoreTaskComplete(SearchResultsRecord results, Integer completedTaskId, boolean wasCancelled)
    {
        NativeMapStoreHomeFragment home = getHomeFragment();
        if (home != null)
        {
            // Runs before the staleness check, so every finished task counts down, cancelled and
            // stale ones included.
            finishLoading(home);
        }

        // completedTaskId is checked for null before it is unboxed against latestSearchId; a
        // detached fragment shows nothing.
        if (wasCancelled || completedTaskId == null || completedTaskId != latestSearchId || getActivity() == null)
        {
            return;
        }

        // On failure the earlier pins and list stay; the no-network state appears only if the
        // network is gone now.
        if (results == null || results.getErrorCode() != MapStoreErrorCodeEnum.OK)
        {
            Log.e("MapStoreMapFragment", "search failed: " + ((results == null) ? "no result" : results.getErrorCode() + " " + results.getErrorMsg()));
            if (home != null && !NetworkUtils.isNetworkAvailable())
            {
                home.showNoNetworkState();
            }
            return;
        }

        ArrayList<MapItem> mapItems = new ArrayList<>();
        if (results.getResults() != null)
        {
            for (SearchItemRecord record : results.getResults())
            {
                mapItems.add(new MapItem(record.getTitle(), record.getProductDescription(), record.getProductId(), record.getSku(),
                        record.getSmallThumbUrl(), record.getCentroid(), record.getPoints(), record.getContentsCount(), 0));
            }
        }

        showResultMarkers(mapItems);

        if (home != null && home.listFragment != null)
        {
            home.listFragment.setLatestSearchResults(mapItems);
        }
    }

    private void showResultMarkers(ArrayList<MapItem> mapItems)
    {
        // Old pins are removed even when the map isn't ready.
        for (Marker marker : resultMarkers)
        {
            marker.remove();
        }
        resultMarkers.clear();

        if (map == null)
        {
            return;
        }

        LatLngBounds.Builder resultBounds = new LatLngBounds.Builder();
        for (MapItem item : mapItems)
        {
            LatLng position = getItemPosition(item);
            // An item with neither centroid nor boundary gets no pin but still goes to the list.
            if (position != null)
            {
                Marker marker = map.addMarker(new MarkerOptions().position(position).title(item.getTitle()));
                marker.setTag(item);
                resultMarkers.add(marker);
                resultBounds.include(position);
            }
        }

        if (zoomToResults && !resultMarkers.isEmpty())
        {
            // A single pin gets zoom 10 around it instead of bounds made of one point.
            if (resultMarkers.size() == 1)
            {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(resultMarkers.get(0).getPosition(), 10f));
            }
            else
            {
                // 32 dp of padding, for example 64 pixels at density 2.
                int padding = (int) (32 * getResources().getDisplayMetrics().density);
                View view = getView();
                // The padding-only newLatLngBounds needs the map laid out; before the view has a
                // size, the screen size is passed instead and the camera moves without animation.
                if (view != null && view.getWidth() > 0 && view.getHeight() > 0)
                {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(resultBounds.build(), padding));
                }
                else
                {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(resultBounds.build(),
                            getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, padding));
                }
            }
        }
    }

    /**
     * A product's pin goes at its centroid, or else at the middle of its boundary.
     */
    private static LatLng getItemPosition(MapItem item)
    {
        PointRecord centroid = item.getCentroid();
        if (centroid != null)
        {
            // Records keep longitude as x and latitude as y, so they swap places for LatLng.
            return new LatLng(centroid.getY(), centroid.getX());
        }
        ArrayList<PointRecord> boundary = item.getBoundary();
        if (boundary != null && !boundary.isEmpty())
        {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (PointRecord p : boundary)
            {
                builder.include(new LatLng(p.getY(), p.getX()));
            }
            return builder.build().getCenter();
        }
        return null;
    }

    private void onCameraIdle()
    {
        // A keyword search keeps its results while the map moves.
        if (mCurrentSearchKeyword.isEmpty())
        {
            performBoundarySearch();
        }
    }

    private boolean onMarkerClick(Marker marker)
    {
        AnalyticEvents.Companion.reportMapStoreMapPinTappedInSearch();
        // The map opens the pin's info window.
        return false;
    }

    private void onInfoWindowClick(Marker marker)
    {
        Object tag = marker.getTag();
        // Only result pins carry a MapItem tag, so any other marker's info window does nothing
        // here.
        if (tag instanceof MapItem && getActivity() != null)
        {
            AnalyticEvents.Companion.reportMapStoreDetailsOpenedFromPinInSearch();

            Intent productDetailsIntent = new Intent(getActivity(), ProductDetailsActivity.class);
            productDetailsIntent.putExtra("PRODUCT_ID_EXTRA", ((MapItem) tag).getProductId());
            productDetailsIntent.putExtra("REQUEST_SOURCE_EXTRA", ProductDetailsRequestSourceEnum.MAP);
            startActivity(productDetailsIntent);
        }
    }

    private NativeMapStoreHomeFragment getHomeFragment()
    {
        Fragment parent = getParentFragment();
        return (parent instanceof NativeMapStoreHomeFragment) ? (NativeMapStoreHomeFragment) parent : null;
    }

    /**
     * Counts a request as done. When none are left, the progress bar goes, and so does the status
     * panel if the network is back.
     */
    private static void finishLoading(NativeMapStoreHomeFragment home)
    {
        // Never counts below zero, even when more tasks finish than were counted.
        if (home.pendingRequests > 0)
        {
            home.pendingRequests--;
        }
        if (home.pendingRequests == 0)
        {
            if (home.progressBar != null)
            {
                home.progressBar.hide();
            }
            // The status panel is hidden only while the network is up and the parent is resumed,
            // since committing a transaction after the state is saved throws.
            if (!home.networkUnavailable && home.statusFragment != null && home.statusFragment.isVisible() && home.isResumed())
            {
                home.getChildFragmentManager().beginTransaction().hide(home.statusFragment).commit();
            }
        }
    }
}
