/*
 * Maps each folder item to its single parent folder through a database row keyed by the child's
 * own id, where a null parent marks the root level. Static queries list, cap or count a folder's
 * children, and getFolderItem loads the child model from the table chosen by the stored type.
 * Moves go through moveItem, which dispatches by type to map, map-folder and layer handlers. For
 * features it instead carries attribute values over to the destination layer before rewriting the
 * parent id, and restyles from that layer on a fresh install. Tree walks climb parents to the top
 * or descend through same-typed sub-folders.
 */
package com.Allabex.Model;

import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Folders.FolderItem.EFolderItemType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * <p>
 * This class represents a parent-child relationship of a folder and an item inside it. Stores the parent folder id, the child id, and the type of child.
 * To get the child item, use getFolderItem()
 * </p>
 * 
 */
public class FolderChild extends BaseModel<UUID> {
    
    /**
     * Log tag for the error paths that catch SQLException.
     */
    private static final String TAG = "FolderChild";
    
    /**
     * Column names shared by the field annotations and the query builders, so both refer to the
     * same columns.
     */
    public static final String FOLDERCHILD_CHILDITEMID_NAME = "childItem";
    public static final String FOLDERCHILD_PARENTFOLDERID_NAME = "parentFolderId";
    public static final String FOLDERCHILD_TYPE_NAME = "type";
    
    /**
     * Null stands for the root level; getChildrenForFolderOfType and getTopLevelParent rely on
     * that meaning.
     */
    @DatabaseField(columnName = FOLDERCHILD_PARENTFOLDERID_NAME)
    public UUID parentFolderId;

    /**
     * The primary key is the child's own id, so a child has at most one parent row, and every
     * lookup by item id (getFolderChildForItem, moveItem) depends on this. The random default
     * survives only when no folder item is supplied.
     */
    @DatabaseField(columnName = FOLDERCHILD_CHILDITEMID_NAME, id = true)
    public UUID childItemId = UUID.randomUUID();

    /**
     * Decides which table getFolderItemForId reads and which branch moveItem's callers expect.
     */
    @DatabaseField(columnName = FOLDERCHILD_TYPE_NAME)
    public FolderItem.EFolderItemType type;

    /**
     * No-argument constructor, which the ORM needs to build instances when reading rows.
     */
    public FolderChild() {
        super();
    }

    /**
     * With a null folder item, the random child id from the field initializer is kept and type
     * stays null.
     */
    public FolderChild(UUID folderID, FolderItem folderItem) {
        super();
        this.parentFolderId = folderID;
        if (folderItem != null) {
            this.childItemId = folderItem.getFolderItemID();
            this.type = folderItem.getFolderItemType();
        }
    }

    /**
     * Returns every row whose parent column equals folderID, of any type, with no limit.
     */
    public static List<FolderChild> getChildItemsForFolder(UUID folderID) {
        return (List<FolderChild>) DatabaseHelper.getForFieldEq(FolderChild.class, FOLDERCHILD_PARENTFOLDERID_NAME, folderID);
    }
    
    // fetches child items for a folder, up to the specified limit
    public static List<FolderChild> getNChildItemsForFolder(UUID folderID, long maxNumItems){
        // Starts empty, so a failed query returns an empty list rather than null.
        List<FolderChild> children = new ArrayList<>();
        try {
            QueryBuilder<FolderChild, UUID> queryBuilder = AllabexMaps.getCurrentInstance().getDBHelper().<Dao<FolderChild, UUID>, FolderChild>getDao(FolderChild.class).queryBuilder();
            // The limit caps the row count in the generated SQL; no ordering is set, so the
            // database picks which rows come back.
            queryBuilder.limit(maxNumItems).where().eq(FOLDERCHILD_PARENTFOLDERID_NAME, folderID);
            children = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "getChildrenForFolderOfType failed :" + e.getMessage());
        }

        return children;
    }

    /**
     * Looks up by the item's own id, because that id is the primary key of its parent row.
     */
    public static FolderChild getFolderChildForItem(FolderItem folderItem) {
        UUID foldedId = folderItem.getFolderItemID();
        return getFolderChildForItem(foldedId);
    }

    /**
     * Returns the row for this child item id, or null when the item has no parent row.
     */
    public static FolderChild getFolderChildForItem(UUID folderId) {
        return DatabaseHelper.getForId(FolderChild.class, folderId);
    }

    /**
     * Sums the per-row counts from create. If the third of five inserts throws, the error is
     * logged and 2 is returned, with the first two rows kept.
     */
    public static int createFolderChildren(List<FolderChild> folderChildToAdd) {
        int numEntries = 0;
        try {
            Dao<FolderChild, UUID> folderChildDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(FolderChild.class);           
            for (FolderChild folderChild : folderChildToAdd) {
                numEntries += folderChildDao.create(folderChild);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return numEntries;
    }

    /**
     * Resolves this row into its concrete model using type.
     */
    public FolderItem getFolderItem() {
        return getFolderItemForId(this.childItemId);
    }

    /**
     * Uses this row's own type, not the parent's, to choose the table the parent id is read from.
     */
    public FolderItem getFolderItemForParent() {
        return getFolderItemForId(this.parentFolderId);
    }

    /**
     * type must be non-null, because a switch on a null enum throws NullPointerException. Polygons
     * and lines share one geometry table, and any other type yields null.
     */
    private FolderItem getFolderItemForId(UUID itemId) {
        switch (type) {
        case eFolderItemPlacemark:
            return DatabaseHelper.getForId(Placemark.class, itemId);
        case eFolderItemPlacemarkFolder:
            return DatabaseHelper.getForId(PlacemarkFolder.class, itemId);
        case eFolderItemMapFolder:
            return DatabaseHelper.getForId(MapFolder.class, itemId);
        case eFolderItemMap:
            return DatabaseHelper.getForId(Map.class, itemId);
        case eFolderItemPolygon:
        case eFolderItemLine:
            return DatabaseHelper.getForId(MapFeatureGeometry.class, itemId);
        default:
            return null;
        }
    }

    /**
     * There are two paths because SQL equality never matches null. With a folder id, the helper
     * matches both columns. With null, an explicit IS NULL query finds root-level children of the
     * type.
     */
    public static List<FolderChild> getChildrenForFolderOfType(UUID folderId, FolderItem.EFolderItemType folderItemType) {
        // Stays null when the root query throws, so callers must null-check, as
        // getAllChildrenRecursively does.
        List<FolderChild> children = null;
        if(folderId != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put(FolderChild.FOLDERCHILD_PARENTFOLDERID_NAME, folderId);
            params.put(FolderChild.FOLDERCHILD_TYPE_NAME, folderItemType);
            children = (List<FolderChild>) DatabaseHelper.getForFieldValues(FolderChild.class, params);
        } else {
            try {
                Dao<FolderChild, UUID> folderChildDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(FolderChild.class);
                QueryBuilder<FolderChild, UUID> queryBuilder = folderChildDao.queryBuilder();
                queryBuilder.where().isNull(FOLDERCHILD_PARENTFOLDERID_NAME).and().eq(FolderChild.FOLDERCHILD_TYPE_NAME, folderItemType);
                children = queryBuilder.query();
            } catch (SQLException e) {
                Log.e(TAG, "getChildrenForFolderOfType failed :" + e.getMessage());
            }
        }
        return children;
    }

    // gets the count of children in a folder
    public static long countChildrenForFolderOfType(UUID folderId, FolderItem.EFolderItemType folderItemType) {
        long countOfChildren = 0;
        try {
            Dao<FolderChild, UUID> folderChildDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(FolderChild.class);
            QueryBuilder<FolderChild, UUID> queryBuilder = folderChildDao.queryBuilder();
            // setCountOf turns the select into a COUNT, and countOf runs that prepared statement,
            // so no rows are loaded.
            queryBuilder.setCountOf(true);
            queryBuilder.where().eq(FOLDERCHILD_PARENTFOLDERID_NAME, folderId).and().eq(FolderChild.FOLDERCHILD_TYPE_NAME, folderItemType);
            countOfChildren = folderChildDao.countOf(queryBuilder.prepare());
        } catch (SQLException e) {
            // On failure the count stays 0.
            e.printStackTrace();
        }
        return countOfChildren;
    }

    /**
     * Bulk delete by primary key, that is, by child item ids.
     */
    static void deleteItemsById(List<UUID> itemIds){
        DatabaseHelper.deleteIds(FolderChild.class, itemIds);
    }

    @Override
    public void delete(){
        // Removes only this parent link row; the child item itself is not deleted here.
        deleteItemsById(Collections.singletonList(childItemId));
    }

    /**
     * Updates the parent of this folderItem to be newFolderId 
     * @param itemId UUID of the FolderItem to move 
     * @param newFolderId UUID of the folder to move the folderItem inside
     * @param folderItemType Type of the folder item
     */
    public static void moveItem(UUID itemId, UUID newFolderId, FolderItem.EFolderItemType folderItemType, boolean isFreshInstall) {
        // Maps, map folders and layers each have their own move rules. Every other type, such as
        // placemarks, lines and polygons, takes the default branch.
        switch (folderItemType) {
            case eFolderItemMapFolder:
                moveMapFolder(itemId, newFolderId);
                break;
            case eFolderItemMap:
                moveMap(itemId, newFolderId);
                break;
            case eFolderItemPlacemarkFolder:
                moveLayer(itemId, newFolderId, folderItemType, isFreshInstall);
                break;
            default:
                FolderChild folderChild = DatabaseHelper.getForId(FolderChild.class, itemId);
                if(folderChild != null) {
                    // Must run before parentFolderId is overwritten, since the old parent is
                    // passed as the source. Attribute values are reattached to the destination
                    // layer's attributes.
                    folderChild.mergeAttributesToDestinationFolder(folderChild.parentFolderId, newFolderId);
                    folderChild.parentFolderId = newFolderId;
                    folderChild.update();
                    // Restyling from the destination layer happens only on a fresh install.
                    if(isFreshInstall){
                        updateStyle(itemId, newFolderId, folderItemType);
                    }
                }
                break;
        }
    }

    private static void moveMap(UUID mapId, UUID newFolderId) {
        // The destination is loaded before the link changes, so the collection check below can
        // compare old and new folders.
        MapFolder folderToAdd = DatabaseHelper.getForId(MapFolder.class, newFolderId);

        FolderChild folderChild = DatabaseHelper.getForId(FolderChild.class, mapId); // should only be one heirarchal parent 
        if (folderChild != null) {
            // The old folder is read before parentFolderId is replaced; afterwards the source
            // would no longer be known.
            MapFolder fromFolder = DatabaseHelper.getForId(MapFolder.class, folderChild.parentFolderId);
            folderChild.parentFolderId = newFolderId;
            folderChild.update();

            // Disallow a layer being present in a map that isn't in the collection
            if (fromFolder != null && fromFolder.isCollection && folderToAdd != null && !folderToAdd.isCollection) {
                // The cast assumes the row's stored type is a map.
                Map map = (Map) folderChild.getFolderItem();
                if (map.getDefaultLayer() != null) {
                    boolean layerFound = false;
                    List<Map> collectionMaps = MapLayer.getMapsForSubLayer(map.getDefaultLayer().folderId);
                    for (Map otherMap : collectionMaps) {
                        if (otherMap.mapId.equals(map.mapId)) {
                            layerFound = true;
                            break;
                        }
                    }
                    if (!layerFound) {
                        map.setDefaultLayer(null);
                    }
                }
            }
        }
    }

    private static void moveMapFolder(UUID mapFolderId, UUID newFolderId) {
        // Both folders are read before the parent link changes.
        MapFolder newFolder = DatabaseHelper.getForId(MapFolder.class, newFolderId);
        MapFolder oldFolder = DatabaseHelper.getForId(MapFolder.class, mapFolderId);
        //  If we're moving a mapfolder into a collection, remove it's collection status
        if (newFolder != null && oldFolder != null && (newFolder.isCollection || newFolder.isPartOfCollection()) && oldFolder.isCollection) {
            // A collection folder moved into a collection, or into a folder that is part of one,
            // loses its own collection flag.
            oldFolder.isCollection = false;
            oldFolder.update();
        }

        // If the folder has no parent row, only the flag change above applies.
        FolderChild folderChild = DatabaseHelper.getForId(FolderChild.class, mapFolderId); // should only be one heirarchal parent
        if (folderChild != null) {
            folderChild.parentFolderId = newFolderId;
            folderChild.update();
        }
    }

    private static void moveLayer(UUID itemId, UUID newFolderId, FolderItem.EFolderItemType folderItemType, boolean isFreshInstall) {
        UUID oldParent = null;
        Map destinationMap = null;

        // destinationMap is non-null only when the destination id belongs to a map.
        if (newFolderId != null) {
            destinationMap = Map.getMapById(newFolderId);
        }
        FolderChild itemFolderChild = DatabaseHelper.getForId(FolderChild.class, itemId);
        // Nothing changes unless shouldAllowLayerMove returns eAllowed; any other reason is
        // dropped without feedback.
        PlacemarkFolder.ELayerMoveBlockedReason moveBlockedReason = PlacemarkFolder.shouldAllowLayerMove(itemId, newFolderId);
        if (moveBlockedReason == PlacemarkFolder.ELayerMoveBlockedReason.eAllowed) {
            // There are three cases. A root-level layer is first detached from its maps. A layer
            // going to null or to a map id becomes a root layer linked to maps. Any other move is
            // a plain re-parent.
            oldParent = itemFolderChild.parentFolderId;
            if (oldParent == null) {
                // The placemark folder is currently sitting at the root level
                moveLayerFromRootLevel(itemId, newFolderId, folderItemType);
            } else if (newFolderId == null || destinationMap != null) {
                // The layer is going to the collection root
                moveLayerToRootLevel(itemId, newFolderId, folderItemType);
            } else {
                // Same merge-before-reparent order as moveItem. For a row whose type is not
                // placemark, line or polygon, the merge returns without changes.
                itemFolderChild.mergeAttributesToDestinationFolder(itemFolderChild.parentFolderId, newFolderId);
                itemFolderChild.parentFolderId = newFolderId;
                itemFolderChild.update();
            }
        }
    }

    private static void updateStyle(UUID itemId, UUID newFolderId, FolderItem.EFolderItemType folderItemType) {
        // Each feature kind copies its style from the destination layer. Points take the layer
        // icon only if the layer has one, polygons take area stroke and fill, and lines take line
        // colour and width. Nothing happens when the destination is not a layer.
        PlacemarkFolder placemarkFolder = DatabaseHelper.getForId(PlacemarkFolder.class, newFolderId);

        if (placemarkFolder != null) {
            //points
            if (folderItemType == EFolderItemType.eFolderItemPlacemark && placemarkFolder.icon != null) {
                Placemark placemark = DatabaseHelper.getForId(Placemark.class, itemId);
                if (placemark != null) {
                    placemark.icon = placemarkFolder.getIcon();
                    placemark.update();
                }
            }
            //polygons
            if (folderItemType == EFolderItemType.eFolderItemPolygon) {
                MapFeatureGeometry polygon = DatabaseHelper.getForId(MapFeatureGeometry.class, itemId);
                if (polygon != null) {
                    polygon.updateAreaStyle(placemarkFolder.areaStrokeColorString, placemarkFolder.areaStrokeWidth, placemarkFolder.fillColorString);
                }
            }
            //lines
            if (folderItemType == EFolderItemType.eFolderItemLine) {
                MapFeatureGeometry line = DatabaseHelper.getForId(MapFeatureGeometry.class, itemId);
                if (line != null) {
                    line.updateLineStyle(placemarkFolder.lineColorString, placemarkFolder.lineStrokeWidth);
                }
            }
        }
    }

    private static void moveLayerToRootLevel(UUID itemId, UUID newFolderId, FolderItem.EFolderItemType folderItemType) {
        // Only layer items are handled; other types return unchanged.
        if (folderItemType == EFolderItemType.eFolderItemPlacemarkFolder) {
            // When moving a layer to the collection root level, create map linking entries
            PlacemarkFolder layerToMove = PlacemarkFolder.getLayerById(itemId);
            if (layerToMove != null) {
                List<Map> maps = new ArrayList<>();
                // With no destination, the maps come from GeometryFeature for the layer id; with a
                // map id, only that map is linked. When no maps are found, a single MapLayer with
                // a null map is created.
                if (newFolderId == null) {
                    maps = GeometryFeature.getMapsForFeatureId(itemId);
                } else {
                    maps.add(Map.getMapById(newFolderId));
                }
                if(maps.size() == 0){
                    MapLayer.create(null, layerToMove);
                }else {
                    for (Map map : maps) {
                        MapLayer.create(map, layerToMove);
                    }
                }
                // Clearing the parent marks the layer as root level, which later moves read to
                // choose moveLayerFromRootLevel.
                FolderChild folderChild = getFolderChildForItem(itemId); // should only be one heirarchal parent
                folderChild.parentFolderId = null;
                folderChild.update();
            }
        }
    }

    private static void moveLayerFromRootLevel(UUID itemId, UUID newFolderId, FolderItem.EFolderItemType folderItemType) {
        // The reverse of moveLayerToRootLevel: it deletes every MapLayer entry for the layer, then
        // sets the new parent.
        if (folderItemType == EFolderItemType.eFolderItemPlacemarkFolder) {
            // When moving a layer from the collection root level, remove any map linking entries

            PlacemarkFolder layerToMove = PlacemarkFolder.getLayerById(itemId);
            if (layerToMove != null) {
                FolderChild folderChild = getFolderChildForItem(layerToMove.folderId); // should only be one heirarchal parent

                // The null-parent check repeats moveLayer's, so map links are deleted only while
                // the layer is actually at root level.
                if (folderChild.parentFolderId == null) {
                    List<MapLayer> allMapLinks = MapLayer.getEntriesForLayer(itemId);
                    for (MapLayer mapLayer : allMapLinks) {
                        mapLayer.delete();
                    }
                    folderChild.parentFolderId = newFolderId;
                    folderChild.update();
                }
            }
        }
    }

    /*
     * Query the attributes for the source folder, then look for each attribute on the destination folder by name. If it exists, use the existing attribute.
     * If not, create a new copy the existing attribute from the source folder. Attributes are not copied if the destination folder is the collection root level or
     * a map which is not part of the collection.
     */
    private void mergeAttributesToDestinationFolder(UUID sourceFolderId, UUID destinationFolderId) {
        // Only placemarks, lines and polygons carry attribute values; other types return at once.
        FolderItem.EFolderItemType itemType = type;
        if (itemType != FolderItem.EFolderItemType.eFolderItemPlacemark && itemType != FolderItem.EFolderItemType.eFolderItemLine && itemType != FolderItem.EFolderItemType.eFolderItemPolygon)
            return;

        PlacemarkFolder destinationFolder = DatabaseHelper.getForId(PlacemarkFolder.class, destinationFolderId);
        PlacemarkFolder sourceFolder = DatabaseHelper.getForId(PlacemarkFolder.class, sourceFolderId);
        GeometryFeature feature = null;
        UUID featureId = null;

        switch (itemType) {
            case eFolderItemPlacemark:
                feature = DatabaseHelper.getForId(Placemark.class, childItemId);
                if (feature == null)
                    return;
                featureId = feature.geometryFeatureId;
                break;
            case eFolderItemLine:
            case eFolderItemPolygon:
                feature = DatabaseHelper.getForId(MapFeatureGeometry.class, childItemId);
                if (feature == null)
                    return;
                featureId = feature.geometryFeatureId;
                break;
            default: //should never reach
                Log.e(TAG, "mergeAttributesToDestinationFolder - could not determine type of feature");
                break;
        }

        // Stops unless both folder ids resolve to layers and the feature row was found.
        if (destinationFolder == null || feature == null || sourceFolder == null) {
            return;
        }

        // move the attribute
        List<Attribute> attributes = sourceFolder.getAttributes();
        // Each source attribute is matched by name on the destination, or created there with the
        // same name, type and copied pick list values. The feature's value is then repointed to
        // it. For example, if "Depth" is missing on the destination, a new "Depth" is created and
        // the feature's Depth value moves to it.
        for (Attribute sourceAttribute : attributes) {
            Attribute destinationAttribute;

            // check for existing attribute on target
            List<Attribute> existingAttributes = Attribute.getAttributeByNameForFolder(sourceAttribute.name, destinationFolder);
            if (existingAttributes == null || existingAttributes.size() == 0) {
                // create new attribute at target
                destinationAttribute = new Attribute();
                destinationAttribute.name = sourceAttribute.name;
                destinationAttribute.folderId = destinationFolder;
                destinationAttribute.type = sourceAttribute.type;

                // Reassigned to the returned object, so the copied pick list values reference the
                // stored attribute.
                destinationAttribute = Attribute.create(destinationAttribute);

                List<AttributePickListValue> pickListValues = AttributePickListValue.getPickListValuesForAttribute(sourceAttribute);
                for (AttributePickListValue pickListValue : pickListValues) {
                    // copy pick list value
                    AttributePickListValue newPickListValue = new AttributePickListValue(pickListValue.value, destinationAttribute);
                    DatabaseHelper.create(newPickListValue);
                }
            } else {
                // use first attribute if several are returned
                destinationAttribute = existingAttributes.get(0);
            }

            List<AttributeValue> attributeValues = AttributeValue.getValuesForFeatureAttribute(featureId, sourceAttribute.attributeId);
            // Only the first value is moved. It is updated in place, not copied, so it no longer
            // belongs to the source attribute.
            if (attributeValues != null && attributeValues.size() > 0) {
                AttributeValue attributeVal = attributeValues.get(0);
                attributeVal.attributeId = destinationAttribute;
                attributeVal.update();
            }
        }
    }

    /**
     * Searches depth-first and returns false at the first placemark, line, map or polygon in any
     * layer or nested layer; other child types are ignored. An empty list returns true.
     */
    public static boolean areLayersEmpty(List<PlacemarkFolder> layers) {
        for (PlacemarkFolder layer : layers) {
            UUID layerId = layer.folderId;
            List<FolderChild> children = getChildItemsForFolder(layerId);
            for (FolderChild child : children) {
                if (child.type == EFolderItemType.eFolderItemPlacemark || child.type == EFolderItemType.eFolderItemLine ||
                        child.type == EFolderItemType.eFolderItemMap || child.type == EFolderItemType.eFolderItemPolygon) {
                    return false;
                } else if (child.type == EFolderItemType.eFolderItemPlacemarkFolder) {
                    // A nested layer is checked by recursing on its loaded model.
                    if (!areLayersEmpty(Collections.singletonList((PlacemarkFolder) child.getFolderItem()))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Given the supplied child, find the top level parent for that child.
     *
     * @param child The folder id of the child folder to find the top level parent for
     * @return folderChild
     */
    static FolderChild getTopLevelParent(UUID child) {
        // Climbs parent links one lookup per level until a row has a null parent, and returns that
        // root row. For feature, then layer B, then layer A with a null parent, it returns A's
        // row. It returns null if some level has no row.
        FolderChild folderChild = getFolderChildForItem(child);
        while (folderChild != null && folderChild.parentFolderId != null) {
            folderChild = getFolderChildForItem(folderChild.parentFolderId);
        }
        return folderChild;
    }

    /**
     * Recursively get the sublayer's children, use function like getTopLeveParent to get entry point
     *
     * @param parent
     * @param type
     * @param allChildren
     */
    static void getAllChildrenRecursively(UUID parent, FolderItem.EFolderItemType type, List<PlacemarkFolder> allChildren) {
        // Pre-order: each matching child is added before its own children. Only children of the
        // given type are followed, and a null parent starts from root-level items of that type.
        List<FolderChild> children = getChildrenForFolderOfType(parent, type);
        if (children != null) {
            for (FolderChild child : children) {
                allChildren.add((PlacemarkFolder) child.getFolderItem());
                getAllChildrenRecursively(child.childItemId, type, allChildren);
            }
        }
    }

}
