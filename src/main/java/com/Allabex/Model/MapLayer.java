/*
 * MapLayer rows link a Map to a PlacemarkFolder layer through two foreign columns. The static
 * lookups query one of those columns and turn the rows into refreshed lists of layers or maps. The
 * link and unlink helpers add or remove rows. Unlinking also clears a map's default layer when the
 * removed layer is that default or the top-level ancestor of it. When maps are deleted,
 * deleteItemsById moves their rows to a surviving map in the same collection and unlinks them when
 * there is none.
 */
package com.Allabex.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The MapLayer model provides access and management to the
 * mapLayer collection which associates placemark folders or layers to a map.
 */

@DatabaseTable
public class MapLayer extends BaseModel<Integer> {
    private static final String TAG = "MapLayer";

    /**
     * These column names serve both as the schema in the annotations and as the keys in every
     * query below, so renaming one changes both.
     */
    private static final String MAP_LAYER_ID_COLUMN_NAME = "MapLayerId";
    private static final String MAP_LAYER_MAP_ID_COLUMN_NAME = "map";
    private static final String MAP_LAYER_LAYER_ID_COLUMN_NAME = "layer";

    @DatabaseField(columnName = MAP_LAYER_ID_COLUMN_NAME, generatedId = true)
    public int id;

    /**
     * As a foreign field, only the referenced id is loaded with the row, which is why the result
     * helpers and getDefaultLayer call refresh before using the map or layer.
     */
    @DatabaseField(columnName = MAP_LAYER_MAP_ID_COLUMN_NAME, foreign = true)
    public Map map;

    @DatabaseField(columnName = MAP_LAYER_LAYER_ID_COLUMN_NAME, foreign = true)
    public PlacemarkFolder layer;

    public static List<PlacemarkFolder> getLayersForMap(Map map) {
        return getLayersForMap(map.mapId);
    }

    public static List<PlacemarkFolder> getLayersForMap(UUID mapId) {
        return getLayersForResults(DatabaseHelper.getForFieldEq(MapLayer.class, MAP_LAYER_MAP_ID_COLUMN_NAME, mapId));
    }

    /**
     * Results are appended map by map with no de-duplication, so a layer linked to two of the
     * given maps appears twice.
     */
    public static List<PlacemarkFolder> getLayersForMaps(List<Map> maps) {
        ArrayList<PlacemarkFolder> layers = new ArrayList<>();
        for (Map map : maps) {
            layers.addAll(getLayersForMap(map));
        }

        return layers;
    }

    public static List<Map> getMapsForLayer(PlacemarkFolder layer) {
        return getMapsForLayer(layer.folderId);
    }

    public static List<Map> getMapsForLayer(UUID layerId) {
        return getMapsForResults(getEntriesForLayer(layerId));
    }

    /**
     * A nested folder reports the maps of its top-level ancestor, and when FolderChild finds no
     * parent, layerId is used as given.
     */
    public static List<Map> getMapsForSubLayer(UUID layerId) {
        FolderChild parent = FolderChild.getTopLevelParent(layerId);
        return getMapsForLayer(parent != null ? parent.childItemId : layerId);
    }

    public static List<MapLayer> getEntriesForLayer(UUID layerId) {
        return DatabaseHelper.getForFieldEq(MapLayer.class, MAP_LAYER_LAYER_ID_COLUMN_NAME, layerId);
    }

    /**
     * Only rows that match both the map and the layer are removed; a null query result leaves
     * everything unchanged.
     */
    public static void unlinkLayerFromMap(UUID mapId, UUID layerId) {
        List<MapLayer> layers = getMapLayers(mapId, layerId);
        if (layers != null) {
            safeUnlink(layers);
        }
    }

    /**
     * collectionId is looked up as a Map, and the layer is unlinked from every map that
     * MapCollections returns for it.
     */
    public static void unlinkLayerFromCollection(UUID collectionId, UUID layerId) {
        Map map = Map.getMapById(collectionId);
        if (map != null) {
            List<Map> maps = MapCollections.mapsInCollection(map);
            if (maps != null) {
                for (Map aMap : maps) {
                    unlinkLayerFromMap(aMap.mapId, layerId);
                }
            }
        }
    }

    public static void unlinkAllMapsFromLayer(UUID layerId) {
        safeUnlink(MapLayer.getEntriesForLayer(layerId));
    }

    // unlinking a layer from a map set and deleting map layer
    // will unset default layer on map if unlinked layer is the
    // default layer or a child of the default layer.
    private static void safeUnlink(List<MapLayer> mapLayers) {
        // The map's default is cleared before the row is deleted, because getDefaultLayer needs
        // the row's map and layer references to decide.
        for (MapLayer mapLayer : mapLayers) {
            // unset default layer
            if (!(mapLayer.map == null)) {
                if (!(getDefaultLayer(mapLayer) == null)) {
                    mapLayer.map.setDefaultLayer(null);
                }
            }
            mapLayer.delete();
        }
    }

    // return the default layer if layer is the default layer
    // or a child of the default layer
    private static PlacemarkFolder getDefaultLayer(MapLayer mapLayer){
        // Refreshing fills the layer's fields and the map's stored default, which the queried rows
        // carry only as ids.
        mapLayer.layer.refresh();
        mapLayer.map.refresh();

        PlacemarkFolder defaultLayer = mapLayer.map.getDefaultLayer();
        PlacemarkFolder unlinkLayer = mapLayer.layer;
        if (defaultLayer != null) {
            // Case one: the unlinked layer is itself the map's default.
            if (defaultLayer.folderId.equals(unlinkLayer.folderId)){
                return unlinkLayer;
            }
            // Case two: the default sits inside the unlinked layer. For example, if folder A
            // contains B, B is the default and A is being unlinked, the top-level parent of B is
            // A, so B is returned and the caller clears the default.
            FolderChild folderChild = FolderChild.getFolderChildForItem(defaultLayer.folderId);
            FolderChild topLevel = folderChild != null ? FolderChild.getTopLevelParent(folderChild.childItemId) : null;
            if (topLevel != null) {
                if (unlinkLayer.folderId.equals(topLevel.childItemId)) {
                    return (PlacemarkFolder)folderChild.getFolderItem();
                }
            }
        }
        return null;
    }

    /**
     * The call is idempotent: an existing row ends it early, and a missing map or layer creates
     * nothing.
     */
    public static void linkLayerToMap(UUID mapId, UUID layerId) {
        List<MapLayer> existingEntries = getMapLayers(mapId, layerId);
        if (existingEntries != null && existingEntries.size() > 0) {
            return;
        }

        Map map = Map.getMapById(mapId);
        PlacemarkFolder layer = PlacemarkFolder.getLayerById(layerId);

        if (map == null || layer == null) {
            return;
        }

        DatabaseHelper.create(new MapLayer(map, layer));
    }

    /**
     * Both columns must match, so this returns at most the rows that link this one map to this one
     * layer.
     */
    private static List<MapLayer> getMapLayers(UUID mapId, UUID layerId) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put(MAP_LAYER_LAYER_ID_COLUMN_NAME, layerId);
        properties.put(MAP_LAYER_MAP_ID_COLUMN_NAME, mapId);
        return DatabaseHelper.getForFieldValues(MapLayer.class, properties);
    }

    /**
     * Rows are deleted directly here, without the default-layer check that safeUnlink performs.
     */
    public static void layerDeleted(UUID layerId) {
        List<MapLayer> entries = DatabaseHelper.getForFieldEq(MapLayer.class, MAP_LAYER_LAYER_ID_COLUMN_NAME, layerId);
        if (entries == null) return;
        for (MapLayer entry : entries) {
            entry.delete();
        }
    }

    public static void deleteItemsById(List<UUID> maps) {
        for (UUID mapId : maps) {
            List<MapLayer> entriesForMap = DatabaseHelper.getForFieldEq(MapLayer.class, MAP_LAYER_MAP_ID_COLUMN_NAME, mapId);
            if (entriesForMap == null) continue;

            Map map = Map.getMapById(mapId);
            if (map == null) {
                safeUnlink(entriesForMap);
                continue;
            }

            // With no collection for the map, the rows are simply unlinked.
            List<Map> collectionMaps = MapCollections.mapsInCollection(map);
            if (collectionMaps == null) {
                safeUnlink(entriesForMap);
                continue;
            }

            // The replacement is the first map in the collection that is neither this map nor in
            // the deletion list. For example, deleting [M1, M2] from the collection {M1, M2, M3}
            // moves the rows of both maps to M3.
            Map replacementMap = null;
            for (Map collectionMap : collectionMaps) {
                if (!collectionMap.mapId.equals(map.mapId) && !maps.contains(collectionMap.mapId)) {
                    replacementMap = collectionMap;
                    break;
                }
            }

            //Move layer to another map in the collection
            if (replacementMap != null) {
                // The surviving map inherits the deleted map's default layer.
                replacementMap.setDefaultLayer(map.getDefaultLayer());
                for (MapLayer entryForMap : entriesForMap) {
                    if (entryForMap.layer != null) {
                        // If the replacement already links this layer, the row is deleted instead
                        // of moved, to avoid a duplicate pair; rows with a null layer are always
                        // moved.
                        List<MapLayer> existing = getMapLayers(replacementMap.mapId, entryForMap.layer.folderId);
                        if (existing != null && existing.size() > 0) {
                            entryForMap.delete();
                            continue;
                        }
                    }
                    entryForMap.map = replacementMap;
                    entryForMap.update();
                }
            } else {
                safeUnlink(entriesForMap);
            }
        }
    }

    /**
     * A FolderChild with a null parent is created for the layer if none exists, so the layer
     * becomes reachable through FolderChild before the MapLayer row is saved.
     */
    public static MapLayer create(Map map, PlacemarkFolder layer) {
        MapLayer mapLayer = new MapLayer(map, layer);

        //Child items associated to a MapLayer need to be associated to FolderChild as well
        //in order to be queried via FolderChild.getFolderItem
        FolderChild folderChild = FolderChild.getFolderChildForItem(layer.folderId);
        if(folderChild == null) {
            folderChild = new FolderChild(null, layer);
            folderChild = DatabaseHelper.create(folderChild);
        }

        return DatabaseHelper.create(mapLayer);
    }

    public MapLayer() {
    }

    public MapLayer(Map map, PlacemarkFolder layer) {
        super();

        this.map = map;
        this.layer = layer;
    }

    @Override
    public void delete() {
        DatabaseHelper.delete(this);
    }

    /**
     * Rows whose layer reference is null are skipped, and each remaining layer is refreshed to
     * load its full fields.
     */
    private static List<PlacemarkFolder> getLayersForResults(List<MapLayer> mapLayers) {
        List<PlacemarkFolder> layers = new ArrayList<>();

        if (mapLayers != null) {
            for (MapLayer mapLayer : mapLayers) {
                if (mapLayer.layer != null) {
                    mapLayer.layer.refresh();
                    layers.add(mapLayer.layer);
                }
            }
        }

        return layers;
    }

    /**
     * This mirrors getLayersForResults for the map side: null references are skipped and each map
     * is refreshed.
     */
    private static List<Map> getMapsForResults(List<MapLayer> mapLayers) {
        ArrayList<Map> maps = new ArrayList<>();

        if (mapLayers != null) {
            for (MapLayer item : mapLayers) {
                if (item.map != null) {
                    item.map.refresh();
                    maps.add(item.map);
                }
            }
        }

        return maps;
    }

}
