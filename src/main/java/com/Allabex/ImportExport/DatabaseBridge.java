/*
 * Receives callbacks from the native import engine (through the generated DDatabaseBridge base)
 * that describe layers, icons and features, and turns them into model objects held in in-memory
 * lists. createLayer builds a PlacemarkFolder and makes it the current layer. createFeature
 * accepts only features of that current layer and sends them to addPlacemark or
 * addGeometryFeature, which also queue attribute values, photos and icons. Attributes are cached
 * by name, with indices into a shared list, so repeated attribute lists do not create duplicates.
 * save() writes everything buffered through one batch DatabaseCommit and runs by itself every 1000
 * placemarks or every 100 lines or polygons; anything still buffered is written only when save
 * runs.
 */
package com.Allabex.ImportExport;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.Icon;
import com.Allabex.Api.Features.Generated.Photo;
import com.Allabex.Api.JniCallback;
import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Geofencing.GeofenceSettings;
import com.Allabex.ImportExport.Generated.DAggregatedMixed;
import com.Allabex.ImportExport.Generated.DAttribute;
import com.Allabex.ImportExport.Generated.DDatabaseBridge;
import com.Allabex.ImportExport.Generated.DGeometryFeature;
import com.Allabex.ImportExport.Generated.Layer;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributePickListValue;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.GeometryData;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.Model.SymbolSet;
import com.Allabex.Model.SymbolSetIcon;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * One bridge instance holds state for a whole import: the list of layer folders, the attribute
 * cache and every pending list live across layers and across intermediate saves, so calls must
 * come from a single import run in the order layer, features, then save.
 */
@JniCallback
public class DatabaseBridge extends DDatabaseBridge {

    private static final String TAG = "ImportExport.DatabaseBr";

    /**
     * Set through setSymbolSet. If it is still null when DatabaseCommit runs, the imported-icons
     * set is looked up and kept here for later commits.
     */
    private SymbolSet symbolSet = null; //< container for custom icons

    /**
     * These counters only drive the periodic saves. The check runs before the new feature is
     * built, so when the 1000th placemark arrives, save() flushes placemarks up to the 999th and
     * the 1000th goes into the next batch.
     */
    public int mPlacemarkCount = 0;
    public int mLineCount = 0;
    public int mTrackCount = 0;
    public int mPolygonCount = 0;

    /**
     * Pairs one attribute with the pick-list values and feature values still waiting to be
     * written. After each commit the lists are emptied but the entry itself stays, so its position
     * in cacheAttributes remains a valid index.
     */
    class CacheAttribute
    {
        /**
         * True for attributes built from the import, false for attributes loaded from the database
         * in the constructor. DatabaseCommit creates only pending ones and then clears the flag,
         * so each attribute is inserted once.
         */
        boolean pendingCreate = true;
        Attribute  attribute  = null;
        List<AttributePickListValue> pickListValues = new ArrayList<>();
        List<AttributeValue>         attributeValues = new ArrayList<>();
        CacheAttribute(Attribute attribute, boolean pendingCreate) {
            this.attribute     = attribute;
            this.pendingCreate = pendingCreate;
        }
    }

    // Vars used in association with layers
    private HashMap<String, Integer> attributeIndexByName = new HashMap<>();
    /**
     * Grows across all layers and is never emptied. attributeIndexByName holds positions into this
     * list and is cleared for each new layer, so an index stays valid even after the name map has
     * been reset.
     */
    private List<CacheAttribute> cacheAttributes         = new ArrayList<>();

    /**
     * Positions in cacheAttributes recorded by finalizeLayer. They are deleted only at commit
     * time, after that commit has written the attribute values.
     */
    private List<Integer>   attributeIndicesToDelete = new ArrayList<>();

    /**
     * Root of the import. Photo paths and relative icon paths are resolved against it, and
     * isInsideBasePath rejects anything that resolves outside it.
     */
    private String basePath;
    /**
     * When set, top-level layers are placed under this folder instead of being linked to every
     * map.
     */
    private PlacemarkFolder parentFolder;

    /**
     * A layer's position here is its native layer index, which getLayerId relies on. Entries
     * before persistedLayerCount already exist in the database.
     */
    private List<PlacemarkFolder>       layerFolders       = new ArrayList<>();
    private List<MapLayer>              mapLayers          = new ArrayList<>();
    /**
     * Number of leading layerFolders entries already stored. DatabaseCommit creates the folders
     * from this index onward and advances it, so a later save never inserts a folder twice.
     */
    private int                         persistedLayerCount = 0;
    /**
     * Used only for top-level layers with no parent folder: each map gets a MapLayer and a
     * FolderChild for the new folder.
     */
    private List<Map>                   maps;
    /**
     * Parent-to-child links for layer folders, placemarks and geometries, written in bulk at
     * commit.
     */
    private List<FolderChild>           folderChildren     = new ArrayList<>();

    /**
     * Icons not yet stored, keyed by URL, so every feature that names the same URL shares one
     * instance. At commit each one is stored, moved to pendingIcons, and this map is emptied.
     */
    private HashMap<String, PlacemarkIcon> iconsByUrl  = new HashMap<>();
    /**
     * Icons to add to the symbol set at the next commit.
     */
    private List<PlacemarkIcon>            pendingIcons = new ArrayList<>();

    // Vars used with current layer
    private PlacemarkFolder             layerFolder       = null;           //< folder that corresponds to the layer being imported

    private List<Placemark>             placemarks        = new ArrayList<>(); //< accumulate placemarks for bulk db operation
    private List<MapFeatureGeometry>    geometries        = new ArrayList<>(); //< accumulate geometries for bulk db operation
    private List<GeometryData>          geometryData      = new ArrayList<>(); //< accumulate geometry data for bulk db operation
    private List<MediaItem>             mediaItems        = new ArrayList<>(); //< accumulate media items for bulk db operation
    /**
     * May be null when the short constructor is used. createLayerBasedGeofences reads it without a
     * null check.
     */
    private ImportJob                   importJob         = null;

    /**
     * Style fallbacks read from preferences in the constructor, for layers that carry no colour or
     * width of their own.
     */
    private String                      defaultLineColor  = null;
    private float                       defaultStrokeWidth;
    private String                      defaultFillColor  = null;

    /**
     * Without a parent folder or import job, each layer either names its own parent id or is
     * linked directly to the given maps.
     */
    public DatabaseBridge(List<Map> maps, String basePath){
        this(maps, null, null, basePath);
    }

    public DatabaseBridge(List<Map> maps, PlacemarkFolder parentFolder, ImportJob importJob, String basePath)
    {
        super();

        this.maps               = maps;
        this.basePath           = basePath;
        this.parentFolder       = parentFolder;
        this.importJob          = importJob;


        // Only a data import job resumes earlier work. The folder at the end of the reversed list
        // becomes the current layer, and its stored attributes are preloaded with pendingCreate
        // false. New values for attributes with the same names then attach to the existing rows
        // instead of creating new ones.
        if (importJob != null && this.importJob.importJobType == ImportJob.EImportJobType.eDataImportJob) {
            //
            // import into one of the tabs; place new layers after the already imported layers :
            // a) copy imported layer instances
            // b) invert list
            // c) store count of the imported layers so we can later save layers from layerFolders[persistedLayerCount..size)
            //

            layerFolders = new ArrayList<>(importJob.getImportedLayers());
            Collections.reverse(layerFolders);
            // The preloaded folders count as persisted, so the commit loop skips them. New layers
            // get native indices that start at this count.
            persistedLayerCount = layerFolders.size();

            if(layerFolders.size() > 0) {
                layerFolder = layerFolders.get(layerFolders.size() - 1);

                //add previous attributes if import will be apended on previously
                //imported layer
                List<Attribute> attributes = Attribute.getAttributesForFolder(layerFolder);
                // The preloaded attributes occupy indices 0..n-1 in both the name map and
                // cacheAttributes. addLayerAttributes then treats the first n attributes of the
                // layer as already present.
                for (Attribute attribute : attributes) {
                    CacheAttribute cachedAttribute = new CacheAttribute(attribute, false);
                    attributeIndexByName.put(attribute.name, cacheAttributes.size());
                    cacheAttributes.add(cachedAttribute);
                }
            }
        }

        // The keys are shared with the measure tool's settings. If they are missing, orange and a
        // width of 4.0 are used.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());
        defaultLineColor = sharedPreferences.getString("MEASURE_TOOL_LINE_COLOR_STRING", MapFeatureGeometry.ORANGE_COLOR);
        defaultStrokeWidth = sharedPreferences.getFloat("MEASURE_TOOL_LINE_STROKE", 4.0f);
        defaultFillColor = sharedPreferences.getString("MEASURE_TOOL_FILL_COLOR_STRING", MapFeatureGeometry.ORANGE_COLOR);
    }

    /**
     * Must be called before save() to target a specific set. Icons committed before this call went
     * to whichever set was used then.
     */
    public void setSymbolSet(SymbolSet symbolSet) {
        this.symbolSet = symbolSet;
    }


    // Each layer is imported into a separate layer folder.

    @Override
    public String getLayerId(int layer) {
        // The index is a position in layerFolders. createLayer sets nativeLayerIndex to the list
        // size just before appending, which keeps the two in step. An unknown index throws from
        // ArrayList.get.
        return layerFolders.get(layer).folderId.toString();
    }


    /**
     * The new folder is placed in one of three ways. With no parent id and no parentFolder, it is
     * linked to every map. With no parent id and a parentFolder, it becomes a child of
     * parentFolder. With a parent id, it becomes a child of that folder. It always becomes the
     * current layer and is stored only at the next commit.
     */
    @Override
    public String createLayer(Layer layer) {
        PlacemarkFolder newFolder  = null;
        FolderChild     child      = null;

        if(layer.getParentId().isEmpty()) {

            if(this.parentFolder == null) {
                // No parent folder present, we need to create a new layer folder.
                // Link to the map also.

                newFolder  = new PlacemarkFolder(layer.getName());

                // Each map gets its own layer and child
                if (maps != null){
                    // In the map-linked case, child stays null: the per-map FolderChild entries
                    // added here are the only links.
                    for (Map map : maps)
                    {
                        mapLayers.add(new MapLayer(map, newFolder));
                        folderChildren.add(new FolderChild(map.mapId, newFolder));
                    }
                }
            } else {
                // Parent folder present, need to create a new layer folder,
                // and use the layer folder as our "layerFolder"

                newFolder = new PlacemarkFolder(layer.getName());
                child = new FolderChild(parentFolder.folderId, newFolder);
            }
        }else {
            // The layer must be added to the specified destination folder.
            UUID folderId = UUID.fromString(layer.getParentId());
            // UUID.fromString throws IllegalArgumentException if the engine passes a parent id
            // that is not a UUID.
            newFolder = new PlacemarkFolder(layer.getName());
            child = new FolderChild(folderId, newFolder);
        }

        // Initialize attributes
        attributeIndexByName.clear();
        // Because the name map was just cleared, the loop in addLayerAttributes starts at 0, so
        // every attribute of the new layer is cached anew. This includes names preloaded by the
        // constructor for a resumed layer.
        addLayerAttributes(layer, newFolder);

        // Initialize styles
        if (layer.getHasLineColor()) {
            // The one stroke colour is used for both lines and area outlines. The fill colour goes
            // through the same converter.
            newFolder.lineColorString = ImportExportConverter.convertStrokeColor(layer.getLineStrokeColor());
            newFolder.areaStrokeColorString = ImportExportConverter.convertStrokeColor(layer.getLineStrokeColor());
        } else {
            newFolder.lineColorString = this.defaultLineColor;
            newFolder.areaStrokeColorString = this.defaultLineColor;
        }
        if (layer.getHasFillColor()) {
            newFolder.fillColorString = ImportExportConverter.convertStrokeColor(layer.getFillColor());
        } else {
            newFolder.fillColorString = this.defaultFillColor;
        }
        // A single width is applied to both line and area strokes.
        if (layer.getHasStrokeWidth()) {
            newFolder.areaStrokeWidth = layer.getLineStrokeWidth();
            newFolder.lineStrokeWidth = layer.getLineStrokeWidth();
        } else {
            newFolder.areaStrokeWidth = this.defaultStrokeWidth;
            newFolder.lineStrokeWidth = this.defaultStrokeWidth;
        }

        // Initialize Icon
        Icon icon = layer.getIcon();

        // The layer icon is resolved without an overlay colour, so a downloaded layer icon is
        // never tinted, unlike feature icons.
        PlacemarkIcon.BuiltInIconIndex builtInIconIndex =
                ImportExportConverter.toBuiltInIconIndex(icon.getBuiltInPin());
        if( builtInIconIndex != PlacemarkIcon.BuiltInIconIndex.Invalid) {
            // Simple case, pick up shipped built-in icon index
            newFolder.icon = PlacemarkIcon.getBuiltInIcon(builtInIconIndex);
        } else {
            // Resolve icon
            newFolder.icon = resolveIcon(icon, null);
        }

        newFolder.importJob       = importJob;
        // This equals the index the folder will have after the add below, which is what getLayerId
        // expects.
        newFolder.nativeLayerIndex = layerFolders.size();

        String id = newFolder.folderId.toString();

        // Features reach the database only for this folder; createFeature ignores any other layer
        // id until the next createLayer.
        this.layerFolder = newFolder;
        layerFolders.add(newFolder);
        if(child != null) {
            folderChildren.add(child);
        }

        return id;
    }

    /**
     * Example: the first call with three attributes caches indices 0–2. A later call with five
     * attributes starts at 3, so it adds only the fourth and fifth. This works only if the engine
     * appends to the attribute list and never reorders it, because attributes are matched by
     * position, not by name.
     */
    private void addLayerAttributes(Layer layer, PlacemarkFolder newFolder) {
        ArrayList<DAttribute> attributes = layer.getAttributes();

        int cachedAttrSize   = attributeIndexByName.size();
        int attrSize         = attributes.size();

        // Note that addLayerAttributes might be called multiple times with the same DAttribute list.
        // The reason for this is that we create layers in multiple spots (eg. In both createFeature
        // and createLayer).
        //
        // To avoid creating duplicate attributes, we keep track of which attributes we've already
        // created already in the attributesIndexByName map, and only create new attributes.
        //
        // Hence our for loop begins from cachedAttrSize instead all the way from 0.
        //
        for(int i = cachedAttrSize; i < attrSize; i++)
        {
            DAttribute     dAttr                  = attributes.get(i);
            // The converter ties the attribute to the layer folder. The attribute is written to
            // the database only at the next commit.
            Attribute      attr                   = ImportExportConverter.toAttribute(dAttr, newFolder);
            CacheAttribute cache_attribute        = new CacheAttribute(attr, true);
            ArrayList<String> attributePicklist   = dAttr.getPickListValues();

            // Pick-list values point at the unsaved attribute object. DatabaseCommit later points
            // them at the stored instance.
            for(String value : attributePicklist) {
                AttributePickListValue pickListValue = new AttributePickListValue(value, cache_attribute.attribute);
                cache_attribute.pickListValues.add(pickListValue);
            }
            // The stored value is the position in cacheAttributes, not in the layer's own list.
            // After a resume with preloaded attributes, the two differ.
            attributeIndexByName.put(cache_attribute.attribute.name, cacheAttributes.size());
            cacheAttributes.add(cache_attribute);
        }
    }

    /**
     * Looks up flagged attributes by name in the current layer's map, so it must run before the
     * next createLayer clears that map. A name the map does not know yields a null index.
     */
    @Override
    public void finalizeLayer(Layer layer) {
        ArrayList<DAttribute> attributes = layer.getAttributes();

        if (attributes.size() > 0)
        {
            for (DAttribute attr : attributes)
            {
                if (attr.getToBeDeleted())
                {
                    Integer attrIndex = attributeIndexByName.get(attr.getName());
                    attributeIndicesToDelete.add(attrIndex);
                }
            }
        }
    }

    /**
     * Custom icons go through resolveIcon with their overlay colour, which handles the queueing.
     * Built-in icons are added straight to pendingIcons, so they are added to the symbol set at
     * the next commit.
     */
    @Override
    @JniCallback
    public void createIcon(Icon dIcon) {
        PlacemarkIcon.BuiltInIconIndex builtInFolderIconIndex =
                ImportExportConverter.toBuiltInIconIndex(dIcon.getBuiltInPin());

        if( builtInFolderIconIndex == PlacemarkIcon.BuiltInIconIndex.Invalid ) {
            // Icon is a custom icon
            resolveIcon(dIcon, dIcon.getOverlayColor());
        } else {
            // Icon is built in, so we don't copy anything from the folder,
            // we process the loaded built-in icon
            PlacemarkIcon icon = PlacemarkIcon.getBuiltInIcon(builtInFolderIconIndex);
            pendingIcons.add(icon);
        }
    }

    /**
     * Builds one placemark with its geometry data, icon, folder link, attribute values and photos,
     * all buffered until the next commit.
     */
    private void addPlacemark(Layer layer, Feature feature) {
        mPlacemarkCount++;

        // Saving before this placemark is built keeps the pending lists bounded during large
        // imports.
        if (mPlacemarkCount % 1000 == 0)
            save();

        // The folder id comes from the layer id. When reached through createFeature, this is the
        // current layerFolder's id.
        UUID folderId  = UUID.fromString(layer.getId());

        Placemark placemark = new Placemark();
        ArrayList<GeometryData> geomData = GeometryData.createGeometryData(placemark, feature.getGeometryData(), false);

        placemark.title = feature.getName();
        placemark.note  = feature.getNote();
        placemark.geometryType = GeometryFeature.EGeometryFeatureType.ePlacemark;

        Icon icon = feature.getIcon();

        PlacemarkIcon.BuiltInIconIndex builtInFolderIconIndex =
                ImportExportConverter.toBuiltInIconIndex(icon.getBuiltInPin());

        if( builtInFolderIconIndex != PlacemarkIcon.BuiltInIconIndex.Invalid) {
            // Simple case, pick up shipped built-in icon index
            placemark.icon = PlacemarkIcon.getBuiltInIcon(builtInFolderIconIndex);
        } else {
            // Resolve icon
            placemark.icon = resolveIcon(icon, icon.getOverlayColor());
        }

        placemark.dateCreated = feature.getTimeCreated();
        FolderChild child = new FolderChild(folderId, placemark);

        placemarks.add(placemark);   //< commit in bulk
        geometryData.addAll(geomData); //< commit in bulk
        folderChildren.add(child);   //< commit in bulk

        addAttributeValues(layer, placemark, feature.getAttributeValues());

        ArrayList<Photo> photos = feature.getPhotos();
        // Each photo path is joined to basePath and kept only if it resolves inside it. Example: a
        // photo path of "../x.jpg" resolves to the parent of the import folder, so it is logged
        // and skipped.
        for(Photo photo : photos) {
            File              mediaFile  = new File(basePath + "/" + photo.getPath());
            if (!isInsideBasePath(mediaFile)) {
                Log.e(TAG, "Photo path outside of import folder: " + photo.getPath());
                continue;
            }
            MediaItem mediaItem  = new MediaItem(mediaFile.getName(),
                    Uri.fromFile(mediaFile),
                    placemark,
                    GeometryFeature.EGeometryFeatureType.ePlacemark);
            mediaItems.add(mediaItem);
        }
    }

    /**
     * Lines and tracks share one counter and polygons use another; each saves on every 100th
     * feature. Any other feature type is added without counting toward a save.
     */
    private void addGeometryFeature(Layer layer, Feature feature, GeometryFeature.EGeometryFeatureType geometryFeatureType) {
        new StringBuilder("create Feature of type: ").append(geometryFeatureType.toString());

        if (geometryFeatureType == GeometryFeature.EGeometryFeatureType.eLine
                || geometryFeatureType == GeometryFeature.EGeometryFeatureType.eTrack)
        {
            mLineCount++;

            if (mLineCount % 100 == 0)
                save();
        }
        else if (geometryFeatureType == GeometryFeature.EGeometryFeatureType.ePolygon)
        {
            mPolygonCount++;

            if (mPolygonCount % 100 == 0)
                save();
        }

        MapFeatureGeometry geometry = new MapFeatureGeometry();
        ArrayList<GeometryData> geomData = GeometryData.createGeometryData(geometry, feature.getGeometryData(), false);

        geometry.title           = feature.getName();
        geometry.note            = feature.getNote();
        // The stroke colour is always converted. The fill is set only when the feature has one;
        // null means unfilled.
        geometry.colorString     = ImportExportConverter.convertStrokeColor(feature.getStrokeColor());

        if (feature.getHasFill())
        {
            geometry.fillColorString = ImportExportConverter.convertStrokeColor(feature.getFillColor());
        } else {
            geometry.fillColorString = null;
        }

        geometry.dateCreated      = feature.getTimeCreated();
        geometry.geometryType     = geometryFeatureType;
        geometry.strokeWidth      = feature.getStrokeWidth();

        Pair<MapFeatureGeometry, ArrayList<GeometryData>> pair = new Pair<>(geometry, geomData);

        MapFeatureGeometry mapFeatureGeometry        = pair.first;
        ArrayList<GeometryData> mapFeatureGeometryData = pair.second;

        geometries.add(mapFeatureGeometry);
        geometryData.addAll(mapFeatureGeometryData);

        // Unlike addPlacemark, this links to the current layerFolder instead of parsing the layer
        // id. Through createFeature the two are equal, because features of other layers are
        // rejected first.
        FolderChild folderChild = new FolderChild(layerFolder.folderId, mapFeatureGeometry);
        folderChildren.add(folderChild);

        addAttributeValues(layer, mapFeatureGeometry, feature.getAttributeValues());

        ArrayList<Photo> photos = feature.getPhotos();
        for(Photo photo : photos) {
            File              mediaFile  = new File(basePath + "/" + photo.getPath());
            if (!isInsideBasePath(mediaFile)) {
                Log.e(TAG, "Photo path outside of import folder: " + photo.getPath());
                continue;
            }
            MediaItem mediaItem  = new MediaItem(mediaFile.getName(),
                    Uri.fromFile(mediaFile),
                    mapFeatureGeometry,
                    GeometryFeature.EGeometryFeatureType.eLine);
            mediaItems.add(mediaItem);
        }
    }

    /**
     * Needs a current layer folder, either from createLayer or preloaded by the resume
     * constructor; otherwise the id comparison dereferences null.
     */
    @Override
    public void createFeature(Layer layer, DGeometryFeature geometryFeature) {
        UUID layerId = UUID.fromString(layer.getId());

        if (!this.layerFolder.folderId.equals(layerId)) {
            // Only features of the current layer folder are imported
            return;
        }

        // The layer's attribute list may have grown since createLayer, so new attributes are
        // cached before any values are stored against them.
        addLayerAttributes(layer, layerFolder);

        Feature feature                             = geometryFeature.getFeature();
        GeometryType geometryType                   = geometryFeature.getGeometryType();

        // Geometry types not listed here are ignored without a log entry.
        switch(geometryType) {
            case POINT:
            case AGGREGATE_POINT: {
                addPlacemark(layer, feature);
                break;
            }
            case LINE_COMPONENT:
            case AGGREGATE_LINE: {
                GeometryFeature.EGeometryFeatureType geometryFeatureType =
                        ImportExportConverter.toGeometryFeatureType(feature.getSegmentType());
                addGeometryFeature(layer, feature, geometryFeatureType);
                break;
            }
            case POLYGON:
            case AGGREGATE_AREA: {
                addGeometryFeature(layer, feature, GeometryFeature.EGeometryFeatureType.ePolygon);
                break;
            }
            // Every part copies the parent feature's name, note, attributes, photos, icon and
            // styling and takes the part's own geometry buffer. Each part therefore gets its own
            // copy of the attribute values and media items.
            case AGGREGATE_MIXED: {
                // Each part of a mixed geometry is imported as a feature of its own type
                DAggregatedMixed aggregatedMixed = geometryFeature.getAggregatedMixed();

                // Reads each part in the order type, then payload, then moveNext. moveNext also
                // runs for unknown types, so the loop always advances.
                while (aggregatedMixed.hasNext()) {
                    GeometryType geomType = aggregatedMixed.getNextGeometryType();

                    switch(geomType) {
                        case POLYGON: {
                            byte[] buffer = aggregatedMixed.getNextAsPolygon();
                            Feature newFeature = new Feature(
                                    feature.getId(),
                                    feature.getName(),
                                    feature.getNote(),
                                    feature.getTimeCreated(),
                                    feature.getAttributeValues(),
                                    feature.getPhotos(),
                                    feature.getIcon(),
                                    feature.getStrokeWidth(),
                                    feature.getStrokeColor(),
                                    feature.getFillColor(),
                                    feature.getHasFill(),
                                    buffer,
                                    feature.getSegmentType(),
                                    (float) 0.0,
                                    feature.getGeometryType()
                            );
                            addGeometryFeature(layer, newFeature, GeometryFeature.EGeometryFeatureType.ePolygon);
                            break;
                        }
                        case POINT: {
                            byte[] buffer = aggregatedMixed.getNextAsPoint();
                            Feature newFeature = new Feature(
                                    feature.getId(),
                                    feature.getName(),
                                    feature.getNote(),
                                    feature.getTimeCreated(),
                                    feature.getAttributeValues(),
                                    feature.getPhotos(),
                                    feature.getIcon(),
                                    feature.getStrokeWidth(),
                                    feature.getStrokeColor(),
                                    feature.getFillColor(),
                                    feature.getHasFill(),
                                    buffer,
                                    feature.getSegmentType(),
                                    (float) 0.0,
                                    feature.getGeometryType()
                            );
                            addPlacemark(layer, newFeature);

                            break;
                        }
                        case LINE_COMPONENT: {
                            byte[] buffer = aggregatedMixed.getNextAsLineComponent();
                            Feature newFeature = new Feature(
                                    feature.getId(),
                                    feature.getName(),
                                    feature.getNote(),
                                    feature.getTimeCreated(),
                                    feature.getAttributeValues(),
                                    feature.getPhotos(),
                                    feature.getIcon(),
                                    feature.getStrokeWidth(),
                                    feature.getStrokeColor(),
                                    feature.getFillColor(),
                                    feature.getHasFill(),
                                    buffer,
                                    feature.getSegmentType(),
                                    (float) 0.0,
                                    feature.getGeometryType()
                            );
                            GeometryFeature.EGeometryFeatureType featureType =
                                    ImportExportConverter.toGeometryFeatureType(newFeature.getSegmentType());
                            addGeometryFeature(layer, newFeature, featureType);
                            break;
                        }
                        default:
                            Log.e(TAG, "Unknown geometry type: " + geomType.toString());
                            break;

                    }
                    aggregatedMixed.moveNext();
                }
                break;
            }
        }

    }

    /**
     * Values are matched to attributes by position. With n names mapped, a layer attributes and v
     * values, the method proceeds only when n ≤ a, n ≤ v, and either n < a or n == v. Example:
     * three mapped attributes with three values are stored; with only two values, the feature's
     * values are all dropped.
     */
    private void addAttributeValues(Layer layer, GeometryFeature feature, ArrayList<String> attributeValues)
    {
        ArrayList<DAttribute> attributes = layer.getAttributes();

        // When iterating here through attributeValues, we make a basic assumption that
        // the array of values is in the same order as the attribute list on the layer.
        if (attributeIndexByName.size() > attributes.size() || attributeIndexByName.size() > attributeValues.size()
                || (attributeIndexByName.size() != attributeValues.size() && attributeIndexByName.size() == attributes.size()))
        {
            return;
        }

        for (int idx = 0; idx < attributeIndexByName.size(); ++idx)
        {
            DAttribute  attr               = attributes.get(idx);
            // The layer's attribute name selects the cache entry, so a layer whose first n
            // attributes are not in the current name map would fail here.
            Integer     cacheArrIndex      = attributeIndexByName.get(attr.getName());
            CacheAttribute cacheAttribute  = cacheAttributes.get(cacheArrIndex);
            String      value              = attributeValues.get(idx);

            // Empty strings mean no value, so no row is queued for them.
            if (value.isEmpty())
                continue;
            else
            {
                // The value refers to the attribute object as cached now. DatabaseCommit rebinds
                // it to the stored attribute before inserting.
                AttributeValue          attrValue          = new AttributeValue(value, cacheAttribute.attribute, feature);
                cacheAttribute.attributeValues.add(attrValue);
            }
        }
    }

    /**
     * Returns an icon for a custom icon description, falling back to the default icon whenever
     * nothing usable is found. Example of name parsing: "img/pin.png" gives a start of 4 and an
     * end of 7, so the key is "pin" and the file name is "pin.png". If the last dot does not come
     * after the start of the file name, both stay null.
     */
    private PlacemarkIcon resolveIcon(Icon dIcon, String overlayColor)
    {
        PlacemarkIcon foundIcon = null;
        String iconUrl = dIcon.getIconUrl();

        if (iconUrl == null || iconUrl.isEmpty()) {
            // Not enough info for loading an icon -> fall back on default icon
            return PlacemarkIcon.defaultIcon();
        }

        // Create file from icon URL
        final String fileName;
        final String urlWithoutExtension;

        int filePathBeginIndex = iconUrl.lastIndexOf("/") + 1;
        int filePathEndIndex;

        if (iconUrl.lastIndexOf(".") == -1) {
            // No extension
            filePathEndIndex = iconUrl.length() - 1;
        } else {
            // Extension found
            filePathEndIndex = iconUrl.lastIndexOf(".");
        }
        if ( filePathBeginIndex >= 0 && filePathBeginIndex < filePathEndIndex)
        {
            urlWithoutExtension = iconUrl.substring(filePathBeginIndex, filePathEndIndex);
            fileName = iconUrl.substring(filePathBeginIndex);
        }
        else
        {
            fileName = null;
            urlWithoutExtension = null;
        }

        // Download icons if URL contains http
        if(iconUrl.toLowerCase(Locale.ENGLISH).contains("http") &&
                fileName!=  null)
        {
            AllabexMapsBaseApplication allabexMapsApp = AllabexMaps.getCurrentInstance();
            assert(allabexMapsApp != null);

            String PRIVATE_DIRECTORY = "map_icons";

            File downloadDir =
                    allabexMapsApp.getDir(PRIVATE_DIRECTORY, Context.MODE_PRIVATE);

            if (!downloadDir.exists())
            {
                boolean createSucc = downloadDir.mkdir();
                if (!createSucc)
                {
                    Log.e(TAG, "Unable to create directory: " + downloadDir);
                }
            }

            foundIcon = downloadIcon(iconUrl, new File(downloadDir, fileName), overlayColor);

        }
        else if (urlWithoutExtension != null) {
            // Treat as file path relative to the base path

            if (!iconUrl.startsWith("/"))
                iconUrl = "/" + iconUrl;
            File iconFile = new File(basePath, iconUrl);

            if (iconFile.exists() && isInsideBasePath(iconFile)) {

                PlacemarkIcon icon = getOrCreateIcon(
                                        urlWithoutExtension,
                                        PlacemarkIcon.moveIconFileToIconFolder(iconFile).getAbsolutePath(),
                                        iconUrl );
                foundIcon = icon;

            } else
                Log.e(TAG, "Couldn't find the icon file");
        }

        // Three outcomes: the default icon; an icon already stored (nonzero id) or already pending
        // in iconsByUrl, which is reused; or a new icon. A new icon gets its hotspot computed once
        // and is registered in iconsByUrl.
        if (foundIcon == null) {
            // Could not create icon -> fall back on default icon
            return PlacemarkIcon.defaultIcon();

        } else if (foundIcon.id != 0 || iconsByUrl.containsKey(foundIcon.url)) {
            // PlacemarkIcon is persisted already, or is being persisted

        } else {
            // PlacemarkIcon is *not* yet persisted -> commit in bulk soon
            ImportExportConverter.HotSpot hotspots =
                ImportExportConverter.computeHotSpot(dIcon, foundIcon.iconFile);
            foundIcon.hotspotX = hotspots.hotspotX;
            foundIcon.hotspotY = hotspots.hotspotY;
            foundIcon.isBuiltIn = false;

            iconsByUrl.put(foundIcon.url, foundIcon);

        }
        // Icons just put in iconsByUrl fail this check, because they reach pendingIcons at commit
        // instead. Only stored icons not yet queued are added here.
        if(!pendingIcons.contains(foundIcon) &&
                !iconsByUrl.containsKey(foundIcon.url)) {

            pendingIcons.add(foundIcon);
        }

        return foundIcon;
    }

    /**
     * Encodes the path if needed, fetches the content as a stream and decodes it into a bitmap,
     * optionally tints it, and writes it as PNG to destFile. As long as the URL parses, an icon
     * record for destFile is returned even if nothing was decoded or written.
     */
    private PlacemarkIcon downloadIcon(String url, File destFile, String overlayColor) {
        URL downloadUrl = null;
        try {
            // Encode the url if it is not already encoded
            downloadUrl = new URL(UrlUtils.urlEncodePathIfNeeded(url));
        } catch (MalformedURLException e) {
            Log.e(TAG, String.format("Could not parse url <%s>", url), e);
        }

        if (downloadUrl != null)
        {
            Bitmap icon = null;
            try {
                icon = BitmapFactory.decodeStream((InputStream) downloadUrl.getContent());
            } catch (IOException e) {
                Log.e(TAG, "Could not download icon from url", e);
            }

            if (icon != null)
            {
                // The colour is normalized to start with '#' before parsing. A tinted copy is
                // drawn offset by 2 px on screens of density 2.0 or more (1 px otherwise), using
                // SRC_ATOP so only opaque pixels take the colour. The original is then multiplied
                // on top at 0,0 to keep its shading. The canvas is the same size as the icon, so
                // the offset clips the right and bottom edges.
                if (overlayColor != null && overlayColor.length() > 0) {
                    // insert '#' string at the beginning
                    if (overlayColor.charAt(0) != '#')
                        overlayColor = "#" + overlayColor;

                    int overlayColorInteger = GraphicsUtils.getColorFromString(overlayColor);
                    float pixelMultiplier = GraphicsUtils.SCREEN_DENSITY >= 2.0f ? 2.0f : 1.0f;

                    Bitmap mutableBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(mutableBitmap);
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(
                                                        overlayColorInteger,
                                                        PorterDuff.Mode.SRC_ATOP );

                    Paint paint = new Paint();
                    paint.setColorFilter(filter);

                    canvas.drawBitmap(icon, pixelMultiplier, pixelMultiplier, paint);

                    Paint paint2 = new Paint();
                    paint2.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.MULTIPLY));

                    canvas.drawBitmap(icon, 0, 0, paint2);

                    icon = mutableBitmap;
                }

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(destFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Could not open output icon file", e);
                }
                if (out != null)
                {
                    // For PNG the quality argument of 100 has no effect, since PNG is lossless.
                    if (!icon.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        Log.e(TAG, "Could not save icon file " + destFile.getAbsolutePath());
                    } else {
                        try {
                            out.close();
                        } catch (IOException ex) {
                            Log.e(TAG, "Download icon error: " + ex.getMessage());
                        }
                    }
                }

            }

            // Here the key is the full file name including extension, unlike the relative-path
            // branch, which uses the name without extension.
            return getOrCreateIcon(destFile.getName(), destFile.getAbsolutePath(), url);
        }

        Log.e(TAG, "Download icon failed. ");
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator-terminated
     * prefix stops a sibling such as "/data/import2" from matching "/data/import". A null basePath
     * compares against the working directory, and any resolution error counts as outside.
     */
    private boolean isInsideBasePath(File file)
    {
        try {
            String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(basePrefix);
        } catch (IOException e) {
            Log.e(TAG, "Could not resolve file path", e);
            return false;
        }
    }

    /**
     * Lookup order: an icon pending under the same URL, then an icon already stored for the file
     * path, then a new unsaved icon. resolveIcon later uses the id to tell stored icons from new
     * ones.
     */
    private PlacemarkIcon getOrCreateIcon(String key, String path, String iconURL)
    {
        PlacemarkIcon icon = null;

        if ( iconsByUrl.containsKey(iconURL))
            icon = iconsByUrl.get(iconURL);

        if (icon == null)
            icon = PlacemarkIcon.getPlacemarkForFilePath(path);
        if (icon == null)
            icon = new PlacemarkIcon(false, key, path, iconURL, false);

        return icon;
    }

    /**
     * Runs DatabaseCommit through the database helper's batch operation. Exceptions are logged and
     * reported but not rethrown, so callers cannot detect a failed save. Any lists the commit had
     * not reached remain buffered for the next call.
     */
    public void save() {
        try
        {
            AllabexMapsBaseApplication allabexMapsApp = AllabexMaps.getCurrentInstance();
            assert(allabexMapsApp != null);

            allabexMapsApp.getDBHelper().RunBatchOperation(new DatabaseCommit());
        }
        catch(Exception e)
        {
            Log.e(TAG, "Database commit failed during KML import, cause: " + e.getMessage());
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
    }

    /**
     * Requires a non-null importJob. Covers every folder in layerFolders, including layers
     * preloaded by a resumed import, and stops at the first folder once the geofence limit refuses
     * more.
     */
    public void createLayerBasedGeofences()
    {
        // Create geofences from import job + added layers.
        if (importJob.addGeofences && !importJob.schemaOnly && !importJob.symbolsOnly)
        {
            for (PlacemarkFolder folder : layerFolders)
            {
                if (Geofence.Companion.canAddLayerGeofence())
                {
                    Geofence.Companion.createNewGeofence(folder.title,
                            GeofenceSettings.Companion.getApproach(),
                            GeofenceSettings.Companion.getRadiusDistanceMeters(),
                            folder.folderId,
                            FolderItem.EFolderItemType.eFolderItemPlacemarkFolder,
                            GeofenceSettings.Companion.getRunContext());

                    AnalyticEvents.Companion.reportGeofenceImported();
                }
                else
                {
                    // Stop once no more layer geofences can be added
                    return;
                }
            }
        }
    }

    /**
     * Writes every buffer in a fixed order: icons and their symbol set, layer folders, map links,
     * folder links, attributes with their pick lists and values, attribute deletions, placemarks,
     * geometry data, geometries, then media. Each list is emptied after its loop, so nothing is
     * written twice across saves.
     */
    class DatabaseCommit implements Callable<Void>
    {
        @Override
        public Void call() throws Exception {
            // add pending icons :
            // 0) add pending icons from iconsByUrl, commit icon URL materials
            // 1) get the imported icons symbol set
            // 2) add icons to that set

            // 0) add pending icons from iconsByUrl, commit icon URL materials
            
            java.util.Map.Entry<String, PlacemarkIcon> entry;
            Iterator<java.util.Map.Entry<String, PlacemarkIcon>> iter = iconsByUrl.entrySet().iterator();

            while (iter.hasNext()) {
                entry = iter.next();
                // create returns the stored icon, and that instance is what joins the symbol set.
                PlacemarkIcon icon = PlacemarkIcon.create(entry.getValue());
                pendingIcons.add(icon);
            }
            iconsByUrl.clear();

            // 1) get the imported icons symbol set
            if (symbolSet == null) {
                // If no imported-icons set exists, the icons are stored but not added to any set,
                // and pendingIcons is still cleared below.
                symbolSet = SymbolSet.getImportedIconsSet();
            }
            
            // 2) add icons to that set
            if (symbolSet != null) {
                for (PlacemarkIcon icon : pendingIcons) {
                    SymbolSetIcon.create(new SymbolSetIcon(symbolSet, icon));
                }
            }
            pendingIcons.clear();

            
            // save layer folders that are not persisted yet
            while(persistedLayerCount < layerFolders.size())
            {
                PlacemarkFolder.create(layerFolders.get(persistedLayerCount));
                persistedLayerCount++;
            }
            for (MapLayer mapLayer : mapLayers)
                DatabaseHelper.create(mapLayer);
            mapLayers.clear();

            for (FolderChild f : folderChildren)
                DatabaseHelper.create(f);
            folderChildren.clear();
            
            
            // save in this order:
            // 1) attributes first
            // 2) attribute values that make up pick list
            // 3) attribute values that are associated with a geometry
            
            // 1) save attributes first
            int cacheArrSize = cacheAttributes.size();

            // Walks every cached attribute from all layers on each save. Entries already created
            // are skipped at creation, but their newly queued pick lists and values are still
            // written.
            for (int idx = 0; idx < cacheArrSize; ++idx)
            {
                CacheAttribute cache_attribute = cacheAttributes.get(idx);

                if (cache_attribute.pendingCreate)
                {
                    // The stored instance replaces the cached one before the loops below rebind
                    // pick-list and feature values to it.
                    cache_attribute.attribute = Attribute.create(cache_attribute.attribute);
                    cache_attribute.pendingCreate = false;
                }

                // 2) save attribute values that make up pick list
                for (AttributePickListValue pickListValue : cache_attribute.pickListValues)
                {
                    pickListValue.attributeId = cache_attribute.attribute;
                    AttributePickListValue.create(pickListValue);
                }
                cache_attribute.pickListValues.clear();

                // 3) save attribute values that are associated with a geometry
                for (AttributeValue attributeValue : cache_attribute.attributeValues)
                {
                    attributeValue.attributeId = cache_attribute.attribute;
                    AttributeValue.create(attributeValue);
                }
                cache_attribute.attributeValues.clear();
            }

            // Runs after this commit's values have been written. The entries remain in
            // cacheAttributes, so indices recorded for other attributes stay correct.
            for (Integer attrIdx : attributeIndicesToDelete)
            {
                CacheAttribute attr = cacheAttributes.get(attrIdx);
                attr.attribute.delete();
            }
            attributeIndicesToDelete.clear();

            // placemarks are saved before geometry data
            for (Placemark placemark : placemarks)
                DatabaseHelper.create(placemark);
            placemarks.clear();

            // geometry data is saved before map features
            for (GeometryData geometryData : geometryData)
                DatabaseHelper.create(geometryData);
            geometryData.clear();

            for (MapFeatureGeometry geometry : geometries)
                DatabaseHelper.create(geometry);
            geometries.clear();

            // Each item is inserted first, then its file is copied and a thumbnail made, then it
            // is updated to store what the copy step changed. A failed copy is only logged and the
            // row is kept.
            for (MediaItem item : mediaItems)
            {
                MediaItem.create(item);
                if (!item.copyImageAndCreateThumbnail())
                {
                    Log.e( TAG,"Failed to move media item to storage");
                }
                item.update();
            }
            mediaItems.clear();

            return null;
        }
    }
}
