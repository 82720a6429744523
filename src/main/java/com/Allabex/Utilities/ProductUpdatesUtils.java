/*
 * Finds which offline map-store maps have newer product versions and reacts to the result, either
 * by running a caller's block or by refreshing the map list. The public Companion methods gather
 * maps, either recursively from a folder or from all maps available for update, and pass them to
 * fetchUpdatesForMaps. That method splits them into stored update records fresh enough to report
 * and maps that must be queried again through the map store on a thread-pool task. Results reach
 * the caller only through a Kotlin Function1 callback, which runs either synchronously or later
 * from the task's completion handler.
 */
package com.Allabex.Utilities;

import android.os.AsyncTask;
import android.widget.Toast;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Folder;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.ProductUpdates;
import com.Allabex.NativeMapStore.Generated.ProductUpdateInfo;
import com.Allabex.NativeMapStore.Generated.ProductUpdatesQueryRecord;
import com.Allabex.NativeMapStore.Generated.ProductUpdatesResultRecord;
import com.Allabex.NativeMapStore.MapStoreAsyncTask;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Holds no state of its own; the behavior sits in the static Companion instance.
 */
public final class ProductUpdatesUtils {
    public static final String TAG = "ProductUpdateUtils";
    public static final Companion Companion = new Companion();

    public ProductUpdatesUtils() {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * With alwaysInvoke false, only stored records are read, no query is made, and the
         * callback runs only when that list is non-empty. With alwaysInvoke true, maps lacking a
         * stored record and stale records are queried together. Example: for ready store maps A, B
         * and C, where A's record is 30 seconds old, B's is five minutes old and C has none, A is
         * reported as is, while B and C are queried and their results are appended after A before
         * the callback runs.
         */
        private static void fetchUpdatesForMaps(List<? extends Map> maps, boolean alwaysInvoke,
                final Function1<? super List<ProductUpdates>, Unit> callback) {
            final String deviceId = DeviceId.getDeviceId(AllabexMaps.getAppContext());
            if (maps == null) {
                return;
            }
            // only map store maps that are ready to view can be updated
            final List<Map> mapStoreMaps = new ArrayList<>();
            for (Map map : maps) {
                if (map.getState() == Map.EMapState.eMapStateReadyToView && map.isMapStoreMap()) {
                    mapStoreMaps.add(map);
                }
            }
            // A null result ends the method without invoking the callback, even when alwaysInvoke
            // is true.
            final List<ProductUpdates> updatePackages = ProductUpdates.Companion.getProductUpdatesForMaps(mapStoreMaps);
            if (updatePackages == null) {
                return;
            }
            if (!alwaysInvoke) {
                if (!updatePackages.isEmpty()) {
                    callback.invoke(updatePackages);
                }
                return;
            }

            // maps that already have stored update information
            final List<Map> productUpdatesToFind = new ArrayList<>();
            for (ProductUpdates updates : updatePackages) {
                productUpdatesToFind.add(updates.getCurrentMap());
            }

            final List<ProductUpdatesQueryRecord> mapsToFetch = new ArrayList<>();
            for (Map map : mapStoreMaps) {
                if (!productUpdatesToFind.contains(map)) {
                    // The product number and content id must be decimal integer strings, or
                    // parseInt throws NumberFormatException and the call fails before any query is
                    // sent.
                    int productNumber = Integer.parseInt(map.mapStoreProductNumber);
                    int contentId = Integer.parseInt(map.mapStoreContentId);
                    mapsToFetch.add(new ProductUpdatesQueryRecord(productNumber, contentId));
                }
            }

            // stored updates older than one minute are queried again, newer ones are reported as they are
            final List<ProductUpdates> updatesToShow = new ArrayList<>();
            // The cutoff is the current time moved back by the amount named in the comment above;
            // records created before it count as stale.
            Calendar calender = Calendar.getInstance();
            calender.add(12, -1);
            for (ProductUpdates updates : updatePackages) {
                Date dateCreated = updates.getDateCreated();
                if (dateCreated.compareTo(calender.getTime()) < 0) {
                    Map currentMap = updates.getCurrentMap();
                    if (currentMap != null) {
                        int productNumber = Integer.parseInt(currentMap.mapStoreProductNumber);
                        int contentId = Integer.parseInt(currentMap.mapStoreContentId);
                        mapsToFetch.add(new ProductUpdatesQueryRecord(productNumber, contentId));
                    }
                    // A stale record is never shown from storage, even when its map is null and so
                    // cannot be queried again.
                    continue;
                }
                updatesToShow.add(updates);
            }

            if (!mapsToFetch.isEmpty()) {
                MapStoreAsyncTask.MapStoreCommand<ProductUpdatesResultRecord> command = new MapStoreAsyncTask.MapStoreCommand<ProductUpdatesResultRecord>() {
                    @Override
                    public final ProductUpdatesResultRecord execute() {
                        // This runs on the executor's worker thread, and the native call receives
                        // a new list rather than the one captured here.
                        return AllabexMaps.getMapStoreInterface().GetProductUpdates(deviceId, new ArrayList<>(mapsToFetch));
                    }
                };
                MapStoreAsyncTask.MapStoreTaskComplete<ProductUpdatesResultRecord> complete = new MapStoreAsyncTask.MapStoreTaskComplete<ProductUpdatesResultRecord>() {
                    @Override
                    public final void onMapStoreTaskComplete(ProductUpdatesResultRecord updatesResultRecord, Integer
                            completedTaskId, boolean wasCancelled) {
                        // Cancellation hands null to the callback, so every callback has to accept
                        // a null list.
                        if (wasCancelled) {
                            callback.invoke(null);
                            return;
                        }
                        // Each fetched info is merged into stored records by
                        // addOrUpdateProductUpdates, and what it returns is appended after the
                        // fresh records; when the result has no info list, the callback is not
                        // called at all.
                        if (updatesResultRecord.getProductUpdateInfos() != null) {
                            ArrayList<ProductUpdateInfo> productUpdateInfos = updatesResultRecord.getProductUpdateInfos();
                            for (ProductUpdateInfo updateInfo : productUpdateInfos) {
                                updatesToShow.addAll(ProductUpdates.Companion.addOrUpdateProductUpdates(updateInfo));
                            }
                            callback.invoke(updatesToShow);
                        }
                    }
                };
                new MapStoreAsyncTask<>(command, complete)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }

            callback.invoke(updatesToShow);
        }

        /**
         * Walks the folder tree depth-first and returns this folder's store maps followed by those
         * of each subfolder, skipping hidden maps; a null folder yields an empty list.
         */
        private static List<Map> collectMapsInFolder(MapFolder folder) {
            List<Map> mapArrayList = new ArrayList<>();
            if (folder == null) {
                return mapArrayList;
            } else {
                final Folder.FolderItemsByType contents = folder.getFolderItemsByType(EnumSet.of(Folder.EFilterFlag.ignoreHiddenMaps));
                mapArrayList.addAll(contents.mStoreMaps);
                for (Folder subFolder : contents.mMapFolders) {
                    mapArrayList.addAll(collectMapsInFolder(subFolder.getAsMapFolder()));
                }

                return mapArrayList;
            }
        }

        /**
         * Uses only stored update records (alwaysInvoke false), so no network query is made, and
         * the block runs at most once.
         */
        public final void whenContainUpdatableMaps(MapFolder folder, Function0<Unit> block) {
            if (folder == null) {
                return;
            } else {
                List<Map> maps = collectMapsInFolder(folder);
                fetchUpdatesForMaps(maps, false, new WhenContainUpdatableMapsCallback(block));
            }
        }

        /**
         * Links every layer of fromMap to toMap by its folder id; a null layer list leaves toMap
         * unchanged.
         */
        public final void moveLayersBetweenMaps(Map fromMap, Map toMap) {
            final List<PlacemarkFolder> layers = MapLayer.getLayersForMap(fromMap);
            if (layers == null) {
                return;
            } else {
                for (PlacemarkFolder it : layers) {
                    MapLayer.linkLayerToMap(toMap.mapId, it.folderId);
                }
            }
        }

        /**
         * Maps without a stored record count as up to date, so an empty map list, or one with no
         * records, returns true.
         */
        public final boolean noneUpdateInAllMaps() {
            List<Map> maps = Map.getAllAvialableMapsForUpdate();
            for (Map map : maps) {
                ProductUpdates productUpdates = ProductUpdates.Companion.getProductUpdates(map);
                if (productUpdates != null && !productUpdates.getCurrentIsLatestAvailable()) {
                    return false;
                }
            }

            return true;
        }

        public final void updateAllMaps(boolean showFeedback) {
            // The network check blocks the fetch only when showFeedback is true. Otherwise the fetch
            // runs anyway, and a failed query hands null to the callback.
            if (!NetworkUtils.isNetworkAvailable() && showFeedback) {
                Toast.makeText(AllabexMaps.getAppContext(), R.string.a_network_error_occured, Toast.LENGTH_LONG).show();
                return;
            } else {
                List<Map> mapList = Map.getAllAvialableMapsForUpdate();
                // Passing alwaysInvoke true means the callback also runs when no updates are
                // found, so the list still gets refreshed.
                fetchUpdatesForMaps(mapList, true, new UpdateAllMapsCallback(showFeedback));
            }
        }
    }
}
