package com.Allabex.Model;

import android.location.Location;
import android.util.Log;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.Utilities.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities to move between maps which are in the same folder
 */

public class MapCollections {

    private final static String TAG = "MapCollections";

    /**
     * A criterion returns a positive scale to make the candidate the new best. Any non-positive
     * return, such as -1, leaves the current best unchanged. The best scale starts at -1 until
     * some candidate is accepted.
     */
    interface CollectionSearchCriteria {
        /**
         * Test the given criterion
         * @param initialCollectionMapScale geographic metres per pixel of the map which is the start on the search
         * @param candidateCollectionMapScale geographic metres per pixel of a potential candidate for the new map
         * @param currentBestCollectionMapScale geographic metres per pixel of the best candidate so far
         * @return if the candidate is an improvement over the current best map, return its scale. Otherwise, return -1
         */
        float test (float initialCollectionMapScale, float candidateCollectionMapScale, float currentBestCollectionMapScale);
    }

    /**
     * Walks depth first, descending into sub-folders, and adds only maps that load from the
     * database and are active. Results follow the order of getChildren.
     */
    private static void addAllMapsFromFolder (ArrayList<Map> results, MapFolder folder) {
        for (FolderChild fc : folder.getChildren()) {
            if (fc.getFolderItem() != null) {
                if (fc.getFolderItem().getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMap) {
                    Map child = DatabaseHelper.getForId(Map.class, fc.getFolderItem().getFolderItemID());
                    if (child != null && ActiveMap.isActive(child)) {
                        results.add(child);
                    }
                } else if (fc.getFolderItem().getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder) {
                    MapFolder child = DatabaseHelper.getForId(MapFolder.class, fc.getFolderItem().getFolderItemID());
                    addAllMapsFromFolder(results, child);
                }
             }
        }
    }


    /**
     * Returns null when the map has no collection folder, otherwise a possibly empty list. The
     * list can include the given map itself.
     */
    public static List<Map> mapsInCollection (Map map) {
        MapFolder folder = collectionFolder(map);
        if (folder == null) {
            return null;
        }
        ArrayList<Map> results = new ArrayList<Map>();
        addAllMapsFromFolder(results, folder);
        return results;
    }

    /**
     * get the folder which holds all maps for a given map's collection
     * @param map
     * @return Folder
     */
    public static MapFolder collectionFolder(Map map) {
        // Inactive maps never belong to a collection. The walk climbs parent folders until it
        // finds a collection folder. Reaching the root first means there is no collection.
        if (!ActiveMap.isActive(map)) {
            return null;
        }

        // get this map's parent
        FolderChild folderChild = FolderChild.getFolderChildForItem(map);
        while (folderChild!=null && folderChild.parentFolderId != null) {
            MapFolder parent = DatabaseHelper.getForId(MapFolder.class, folderChild.parentFolderId);
            if (parent.isRoot) {
                return null;
            }
            if (parent.isCollection) {
                // a folder tagged as a collection means that maps in it containing this map should be presented as a collection
                return parent;
            } else {
                folderChild = FolderChild.getFolderChildForItem(parent);
            }
       }

        // Reached when the map has no folder entry or the chain ends without a parent id.
        Log.e(TAG, "collectionFolder got a null folderChild or parentId");
        return null;
    }

    public static Map zoomInForLocation (Map map, Location location) {
        return collectionSearchForLocation(
            map, location,
            // discard if:
            //     - not less than 90% of current scale OR
            //     - not larger than the best one we've found so far
            //
            // Return -1 (i.e. reject) if we've already got a better candidate
            (initialCollectionMapScale, candidateCollectionMapScale, currentBestCollectionMapScale) -> {
                // A smaller metres-per-pixel value means more detail. Example with initial 10:
                // candidates 8 and 5 are both below 9, and 8 wins in either order. The result is
                // the nearest more detailed map.
                if (candidateCollectionMapScale < 0.9 * initialCollectionMapScale && candidateCollectionMapScale > currentBestCollectionMapScale) {
                    return candidateCollectionMapScale;
                }
                return -1;
            }
        );
    }


    public static Map zoomOutForLocation (Map map, Location location) {
        return collectionSearchForLocation(
            map, location,
             // discard if:
             //     - not greater than 110% of current scale OR
             //     - not smaller than the best one we've found so far
             //
             // Return -1 (i.e. reject) if we've already got a better candidate
             (initialCollectionMapScale, candidateCollectionMapScale, currentBestCollectionMapScale) -> {
                 // On the first candidate the best is -1, so the upper bound becomes candidate +
                 // 1, which always passes. Example with initial 10: 20 then 12 gives 12, the
                 // nearest less detailed map above 11.
                 if (candidateCollectionMapScale > 1.1 * initialCollectionMapScale && candidateCollectionMapScale < (currentBestCollectionMapScale > 0 ? currentBestCollectionMapScale : 1 + candidateCollectionMapScale)) {
                     return candidateCollectionMapScale;
                 }
                 return -1;
             }
        );
    }

    public static Map neighbourForLocation (Map map, Location location) {
         return collectionSearchForLocation(
             map, location,
             // pick if:
             //   otherCollectionMapScale is closer to the current scale than the best one found so far
             //
             // Return -1 (i.e. reject) if we've already got a better candidate
             (initialCollectionMapScale, candidateCollectionMapScale, currentBestCollectionMapScale) -> {
                 // if it's the first one we've found, accept it
                 if (currentBestCollectionMapScale <= 0) {
                     return candidateCollectionMapScale;
                 }
                 // accept if it's closer to the current map's scale than the previously best one
                 if (Math.abs(candidateCollectionMapScale - initialCollectionMapScale) < Math.abs(initialCollectionMapScale - currentBestCollectionMapScale)) {
                     return candidateCollectionMapScale;
                 }
                 return -1;
             }
         );
     }

    private static Map collectionSearchForLocation (Map initialMap, Location location, CollectionSearchCriteria criteria){
        if (location == null) {
            return null;
        }

        List<Map> maps = mapsInCollection(initialMap);
        if (maps == null) {
            return null;
        }

        // Scale is (width + height in metres) / (width + height in pixels). For example, 2000 m by
        // 1000 m over 2000 by 1000 pixels gives 3000 / 3000 = 1 metre per pixel.
        float currentScale, otherScale, bestOtherScale = -1.0f;
        Map bestOtherMap = null;

        Size initialGeographicSize = MapGeometry.getInstance().getGeometryForMap(initialMap).sizeInMetres();
        Size initialSizePixels = initialMap.sizeInPixels();
        // Both sums must be positive, or no scale can be computed and the search gives no result.
        if (initialGeographicSize.getWidth() + initialGeographicSize.getHeight() <= 0 || initialSizePixels.getWidth() + initialSizePixels.getHeight() <= 0 ) {
            return null;
        }
        currentScale = (initialGeographicSize.getWidth() + initialGeographicSize.getHeight()) / (initialSizePixels.getWidth() + initialSizePixels.getHeight());

        for (Map otherMap: maps) {

                // don't consider the current map again
            if (otherMap.mapId.equals(initialMap.mapId)) {
                continue;
            }

            Size otherMapSizePixels = otherMap.sizeInPixels();
            if (otherMapSizePixels.getWidth() + otherMapSizePixels.getHeight() <= 0) {
                // ignore maps which result in a nil size
                continue;
            }

            Georeferencing otherMapGeoreferencing = MapGeometry.getInstance().getGeoreferencingForMap(otherMap);
            if (otherMapGeoreferencing == null) {
                // ignore maps which could not be georeferenced
                continue;
            }

            // The location is projected through each candidate's own georeferencing. Only maps
            // containing that point stay in the running.
            MapPoint otherMapPoint = otherMapGeoreferencing.convertLocationToMapPoint(location);
            if (otherMapPoint == null || !otherMap.pointIsOnMap(otherMapPoint)) {
                // this map couldn't be projected, or doesn't contain the current location.
                // ignore it.
                continue;
            }

            // this map contains the current location. Record its scale
            Size otherMapSize = MapGeometry.getInstance().getGeometryForMap(otherMap).sizeInMetres();
            if (otherMapSize.getWidth() + otherMapSize.getHeight() <= 0) {// shouldn't be possible
                continue;
            }
            otherScale = (float)(otherMapSize.getWidth() + otherMapSize.getHeight()) / (float)(otherMapSizePixels.getWidth() + otherMapSizePixels.getHeight());

            float result = criteria.test(currentScale, otherScale, bestOtherScale);
            // Only a positive result replaces the best. If no candidate is ever accepted, the
            // method returns null.
            if (result > 0) {
                bestOtherScale = result;
                bestOtherMap = otherMap;
            }

        }


        return bestOtherMap;
    }

    /**
     * Gathers all features for all maps in the collection containing the provided map
     * @param map
     * @return
     */
    public static Folder.FolderItemsByType getAllFeaturesForMapCollection(Map map) {
        // The returned container is never null. It stays empty when the map is in no collection,
        // and every map's features are gathered into this one container.
        Folder.FolderItemsByType featuresByType = new Folder.FolderItemsByType();

        List<Map> maps = MapCollections.mapsInCollection(map);
        if (maps != null) {

            for (Map m : maps) {
                GeometryFeature.getAllGeometryFeaturesForMapId(m.mapId, featuresByType);
            }
        }

        return featuresByType;
    }

    /**
     * Get the Map object for the default map in the provided collection
     * @param collectionFolder
     * @return
     */
    public static Map getCollectionDefaultMap(MapFolder collectionFolder) {
        // see if it's a collection folder. Otherwise nothing to do
        if (collectionFolder.isCollection) {

            // Only direct map children of the folder count, and the first one returned becomes the
            // default. Maps in sub-folders are never chosen. A non-collection folder, or one
            // without maps, gives null.
            List<FolderChild> folderItems = FolderChild.getChildrenForFolderOfType(collectionFolder.folderId, FolderItem.EFolderItemType.eFolderItemMap);
            if (folderItems != null && folderItems.size() > 0) {
                FolderChild fi =folderItems.get(0);
                return (Map) fi.getFolderItem();
            }
        }

        return null;
    }
}
