/*
 * Shared base for placemarks, lines, tracks and polygons: it holds the common database columns and
 * announces changes as local broadcasts whose actions are built from the concrete class name.
 * Creating, updating and deleting go through createFeature, update and deleteFeaturesById, which
 * persist first and then send ADDED, UPDATED or DELETED intents carrying FEATURE_ID, or
 * MULTIPLE_FEATURES_UPDATED for bulk changes. Deletion also removes the dependent rows in other
 * tables, including GeometryData chunks and geofences. Map queries collect every feature of a map
 * layer by layer and then pick one type's list.
 */
package com.Allabex.Model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class GeometryFeature extends MapFeature implements Geofence.GeofenceFeature
{
    private static final String TAG = "GeometryFeature";

    public static final String FEATURE_ID               = "FEATURE_ID";
    static final String         ID_COLUMN_NAME          = "geometryFeatureId";

    @DatabaseField(id = true, columnName = ID_COLUMN_NAME)
    public UUID                 geometryFeatureId       = UUID.randomUUID();

    static final String         NOTE_COLUMN_NAME        = "note";
    @DatabaseField(columnName = NOTE_COLUMN_NAME)
    public String               note;

    static final String         GEOMETRY_TYPE_COLUMN_NAME = "geometryType";
    @DatabaseField(columnName = GEOMETRY_TYPE_COLUMN_NAME)
    public EGeometryFeatureType geometryType;

    public enum EGeometryFeatureType
    {
        ePlacemark,
        eLine,
        eTrack,
        ePolygon
    }

    /**
     * Action sent when several features changed at once, used by multi-id deletes and
     * fireMultipleFeaturesUpdated.
     */
    public static final String MULTIPLE_FEATURES_UPDATED = "com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED";

    /**
     * Every notification in this class goes through this static instance, so assigning another
     * Notifier redirects all of them.
     */
    public static Notifier sNotifier = new Notifier();

    /**
     * Never assigned, so it keeps the int default of 0, and the count > 0 checks below treat it as
     * a request for the whole list.
     */
    private static int ALL_FEATURES;

    /**
     * Builds actions such as "Placemark.ADDED" from the simple class name, so listeners must
     * register for the concrete subclass, not for GeometryFeature.
     */
    public static String getAddActionForClass(Class<?> cls)
    {
        return String.format("%s.ADDED", cls.getSimpleName());
    }

    public static String getUpdateActionForClass(Class<?> cls)
    {
        return String.format("%s.UPDATED", cls.getSimpleName());
    }

    public static String getDeleteActionForClass(Class<?> cls)
    {
        return String.format("%s.DELETED", cls.getSimpleName());
    }

    /**
     * Sends the ADDED broadcast only when the create call returned an object and shouldNotify is
     * set; a failed create returns null without notifying.
     */
    protected static <T extends GeometryFeature> T createFeature(T feature, boolean shouldNotify)
    {
        @SuppressWarnings("unchecked")
        T returnValue = (T)DatabaseHelper.create(feature);
        if (returnValue != null && shouldNotify)
        {
            Intent intent = new Intent(getAddActionForClass(feature.getClass()));
            intent.putExtra(GeometryFeature.FEATURE_ID, feature.geometryFeatureId);
            sNotifier.notify(intent);
        }
        return returnValue;
    }

    /**
     * Deletes in batches produced by DatabaseHelper.splitList; for each batch the feature rows and
     * every dependent table keyed by the feature id are cleared. A single id sends the class's
     * DELETED action with FEATURE_ID, while several ids send MULTIPLE_FEATURES_UPDATED with no
     * ids, so listeners must reload.
     */
    protected static <T extends GeometryFeature> void deleteFeaturesById(List<UUID> ids, Class<T> cls, boolean shouldNotify)
    {
        if (ids == null || ids.isEmpty())
            return;

        for (Collection<UUID> idCollection : DatabaseHelper.splitList(ids))
        {
            DatabaseHelper.deleteIds(cls, idCollection);
            // The cast expects splitList to yield List instances, since the dependent deletes take
            // lists.
            List<UUID> idSubList = (List<UUID>) idCollection;
            FolderChild.deleteItemsById(idSubList);
            MediaItem.deleteMediaItemsForGeometryFeature(idSubList);
            AttributeValue.deleteForGeometryFeatureIds(idSubList);
            GeometryData.deleteForFeatureIds(idSubList);
            Geofence.Companion.deleteForFeatureIds(idSubList);
        }
        if(shouldNotify)
        {
            Intent intent = ids.size() == 1 ?
                new Intent(getDeleteActionForClass(cls)).putExtra(GeometryFeature.FEATURE_ID, ids.get(0)) :
                new Intent(GeometryFeature.MULTIPLE_FEATURES_UPDATED);
            sNotifier.notify(intent);
        }
    }

    static List<? extends GeometryFeature> getGeometryFeatureForMapId(UUID mapId, EGeometryFeatureType geom)
    {
        return getNGeometriesFeatureForMapId(mapId, geom, ALL_FEATURES);
    }

    /**
     * Each branch rebuilds all feature lists for the map and keeps one of them; a positive count
     * returns a subList view of the first count items and must not exceed that list's size.
     */
    static private List<? extends GeometryFeature> getNGeometriesFeatureForMapId(UUID mapId, EGeometryFeatureType geom, int count)
    {
        switch (geom)
        {
            case eLine:
                return getNLinesForMapId(mapId, count);
            case ePolygon:
                return getNAreasForMapId(mapId, count);
            case eTrack:
                return getNTracksForMapId(mapId, count);
            case ePlacemark:
                return getNPlacemarksForMapId(mapId, count);
        }
        // Unknown geometry type.
        return null;
    }

    static List<MapFeatureGeometry> getLinesForMapId(UUID mapId)
    {
        return (List<MapFeatureGeometry>) getNLinesForMapId(mapId, ALL_FEATURES);
    }

    static private List<? extends GeometryFeature> getNLinesForMapId(UUID mapId, int count)
    {
        Folder.FolderItemsByType items = getAllGeometryFeaturesForMapId(mapId);
        if (count > 0)
            return items.mLines.subList(0, count);
        else
            return items.mLines;
    }

    static private List<? extends GeometryFeature> getNTracksForMapId(UUID mapId, int count)
    {
        Folder.FolderItemsByType items = getAllGeometryFeaturesForMapId(mapId);
        if (count > 0)
            return items.mTracks.subList(0, count);
        else
            return items.mTracks;
    }

    static List<MapFeatureGeometry> getAreasForMapId(UUID mapId)
    {
        return (List<MapFeatureGeometry>) getNAreasForMapId(mapId, ALL_FEATURES);
    }

    static private List<? extends GeometryFeature> getNAreasForMapId(UUID mapId, int count)
    {
        Folder.FolderItemsByType items = getAllGeometryFeaturesForMapId(mapId);
        if (count > 0)
            return items.mPolygons.subList(0, count);
        else
            return items.mPolygons;
    }

    public static List<Placemark> getPlacemarksForMapId(UUID mapId)
    {
        return (List<Placemark>) getNPlacemarksForMapId(mapId, ALL_FEATURES);
    }

    static private List<? extends GeometryFeature> getNPlacemarksForMapId(UUID mapId, int count)
    {
        Folder.FolderItemsByType items = getAllGeometryFeaturesForMapId(mapId);
        if (count > 0)
            return items.mPlacemarks.subList(0, count);
        else
            return items.mPlacemarks;
    }

    /**
     * Accumulates into fillVal when one is passed, so several maps can be merged into one result;
     * each layer returns the updated collection, which is carried into the next layer.
     */
    static Folder.FolderItemsByType getAllGeometryFeaturesForMapId(UUID mapId, Folder.FolderItemsByType fillVal)
    {
        Folder.FolderItemsByType returnVals = fillVal;
        if (returnVals == null)
            returnVals = new Folder.FolderItemsByType();
        List<PlacemarkFolder> layers = MapLayer.getLayersForMap(mapId);
        for (PlacemarkFolder layer : layers)
        {
            returnVals = layer.getLayerFeaturesByType(returnVals, true);
        }
        return returnVals;
    }

    public static Folder.FolderItemsByType getAllGeometryFeaturesForMapId(UUID mapId)
    {
        return getAllGeometryFeaturesForMapId(mapId, null);
    }

    /**
     * Sets the isVisible column on every row of cls whose geometryFeatureId is in featureIds and
     * returns how many rows changed, or 0 after a SQLException; no broadcast is sent.
     */
    public static <T> int setVisible(List<UUID> featureIds, Class<T> cls, boolean visible)
    {
        int numberChanged = 0;
        try
        {
            UpdateBuilder<T, UUID> updateBuilder = getUpdateBuilderForIds(featureIds, cls);
            updateBuilder.updateColumnValue("isVisible", visible);
            numberChanged = updateBuilder.update();
        }
        catch (SQLException e)
        {
            Log.e(TAG, "SQLException thrown from toggle feature Visibility:" + e.getMessage());
        }
        return numberChanged;
    }

    /**
     * Uses the SQL expression NOT isVisible so each row flips its own value in a single statement,
     * instead of all rows being set to one value.
     */
    public static <T> int toggleVisibility(List<UUID> featureIds, Class<T> cls)
    {
        int numberChanged = 0;
        try
        {
            UpdateBuilder<T, UUID> updateBuilder = getUpdateBuilderForIds(featureIds, cls);
            updateBuilder.updateColumnExpression("isVisible", "NOT isVisible");
            numberChanged = updateBuilder.update();
        }
        catch (SQLException e)
        {
            Log.e(TAG, "SQLException thrown from toggle MapFeatureGeometry Visibility:" + e.getMessage());
        }
        return numberChanged;
    }

    /**
     * The table for cls must use geometryFeatureId as its id column, since the filter is written
     * against that name.
     */
    static <T> UpdateBuilder<T, UUID> getUpdateBuilderForIds(List<UUID> featureIds, Class<T> cls) throws SQLException
    {
        Dao<T, UUID> dao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(cls);
        UpdateBuilder<T, UUID> updateBuilder = dao.updateBuilder();
        updateBuilder.where().in(ID_COLUMN_NAME, featureIds);
        return updateBuilder;
    }

    public static void fireMultipleFeaturesUpdated()
    {
        Intent intent = new Intent(GeometryFeature.MULTIPLE_FEATURES_UPDATED);
        sNotifier.notify(intent);
    }

    public static GeometryFeature getGeometryFeatureForId(UUID identifier)
    {
        if (identifier == null)
            return null;

        // Look for a placemark first, then for any other geometry.
        Placemark item = Placemark.getPlacemarkForId(identifier);
        if (item != null)
            return item;
        return MapFeatureGeometry.getForId(identifier);
    }

    /**
     * Looks up the folder-child link keyed by this feature's id and returns null when the feature
     * is in no folder.
     */
    public PlacemarkFolder getParentFolder()
    {
        FolderChild child = DatabaseHelper.getForId(FolderChild.class, geometryFeatureId);
        return child != null ? DatabaseHelper.getForId(PlacemarkFolder.class, child.parentFolderId) : null;
    }

    /**
     * Persists through the base update before broadcasting, so listeners reading the database see
     * the new values.
     */
    public void update(boolean shouldNotify)
    {
        super.update();

        if (shouldNotify)
        {
            Intent intent = new Intent(getUpdateActionForClass(getClass()));
            intent.putExtra(GeometryFeature.FEATURE_ID, geometryFeatureId);
            sNotifier.notify(intent);
        }
    }

    @Override
    public void update()
    {
        this.update(true);
    }

    /**
     * Goes through the bulk delete path so chunks, attributes, media and geofences are removed
     * along with the feature.
     */
    public void delete(boolean shouldNotify)
    {
        deleteFeaturesById(Collections.singletonList(geometryFeatureId), this.getClass(), shouldNotify);
    }

    @Override
    public void delete()
    {
        delete(true);
    }

    /**
     * Returns false when no layer matches the parent folder id.
     */
    public boolean isParentLayerLocked()
    {
        List<PlacemarkFolder> layers = PlacemarkFolder.getLayersById(Collections.singletonList(FolderChild.getFolderChildForItem(geometryFeatureId).parentFolderId));
        return layers.size() > 0 ? layers.get(0).locked : false;
    }

    /**
     * Copies values only when both features sit in the same layer, because attributes are defined
     * per layer; each value becomes a new AttributeValue row for this feature without checking for
     * values it already has.
     */
    public void copyAttributesFromFeature(GeometryFeature fromGeometryFeature)
    {
        PlacemarkFolder fromLayer = fromGeometryFeature.getParentFolder();
        PlacemarkFolder toLayer = this.getParentFolder();

        if (fromLayer == null || toLayer == null)
            return;

        if (fromLayer.getFolderItemID().equals(toLayer.getFolderItemID()))
        {
            List<Attribute> ogFeatureAttributes = Attribute.getAttributesForFolder(fromLayer);
            for (Attribute attribute : ogFeatureAttributes)
            {
                String value = AttributeValue.getValueForFeatureAttribute(fromGeometryFeature.geometryFeatureId, attribute.attributeId);
                DatabaseHelper.create(new AttributeValue(value, attribute, this));
            }
        }
        else
        {
            Log.i(TAG, "copyAttributesFromFeature: could not copy attributes, different layers.");
        }
    }

    public void copyMediaItemsFromFeature(GeometryFeature fromGeometryFeature)
    {
        List<MediaItem> ogMediaItems = MediaItem.getMediaItemsForGeometryFeature(fromGeometryFeature.geometryFeatureId);
        if (ogMediaItems != null)
        {
            for (MediaItem ogMedia : ogMediaItems)
            {
                ogMedia.copyToFeature(this);
            }
        }
    }

    public List<Map> getMapsForFeature()
    {
        return GeometryFeature.getMapsForFeatureId(geometryFeatureId);
    }

    /**
     * Maps are attached to top-level layers, so the feature's top-level ancestor is used when
     * there is one, otherwise its own id.
     */
    public static List<Map> getMapsForFeatureId(UUID geometryFeatureId)
    {
        FolderChild folderChild = FolderChild.getTopLevelParent(geometryFeatureId);
        return MapLayer.getMapsForLayer(folderChild != null ? folderChild.childItemId : geometryFeatureId);
    }

    /**
     * Returns the first map that contains the feature's layer as a sublayer, or null when there is
     * none.
     */
    public Map findFirstMatchingMap()
    {
        List<Map> maps = MapLayer.getMapsForSubLayer(PlacemarkFolder.getLayerForMapFeatureId(geometryFeatureId).folderId);
        if (maps == null || maps.isEmpty())
        {
            return null;
        }
        return maps.get(0);
    }


    @Override
    public Geofence getGeofence() {
        return Geofence.Companion.findGeofenceForFeature(this);
    }

    /**
     * Sends through the app's LocalBroadcastManager, so intents reach only receivers registered in
     * this process.
     */
    static public class Notifier
    {
        public void notify(Intent intent)
        {
            LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(intent);
        }
    }
}
