/*
 * Stores a map layer as an ORMLite row holding style, lock and import-source columns, and gathers
 * the static helpers that create, look up, move-check and delete such layers. New top-level layers
 * go through createTopLevelLayerOnMap: createNewLayerOnMap links the layer to a map through
 * MapLayer and stores it, then applyGlobalStyles copies line, fill and area styles from shared
 * preferences and saves. Sub-layers are stored without a map link and take their style from the
 * parent. The locked flag changes several paths: default and named layer lookups create a fresh
 * layer instead of returning a locked one, and deletion moves a locked layer to the parent folder
 * instead of removing it. Recursive operations such as visibility, locking and feature collection
 * walk FolderChild rows down through nested placemark folders.
 */
package com.Allabex.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.Folders.FolderItem;
import com.Allabex.JobProcessor.IJobObject;
import com.Allabex.R;
import com.Allabex.Utilities.FileUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Identity comes from the inherited folderId, which equals compares, and which also keys this
 * layer's FolderChild row and its ImportJob lookup during deletion.
 */
public class PlacemarkFolder extends Folder implements IJobObject, Geofence.GeofenceFeature {
   /**
    * These names repeat the literals used in the DatabaseField annotations below, so renaming a
    * column means changing both places.
    */
   static final String AREA_STROKE_COLOR_COLUMN_NAME = "areaStrokeColorString";
   static final String AREA_STROKE_WIDTH_COLUMN_NAME = "areaStrokeWidth";
   static final String FILE_NAME_COLUMN_NAME = "fileName";
   static final String FILL_COLOR_STRING_COLUMN_NAME = "fillColorString";
   static final String ICON_COLUMN_NAME = "icon_id";
   static final String IMPORT_JOB_COLUMN_NAME = "importJob";
   static final String IMPORT_NATIVE_LAYER_INDEX_COLUMN_NAME = "nativeLayerIndex";
   static final String LINE_COLOR_STRING_COLUMN_NAME = "lineColorString";
   static final String LINE_STROKE_WIDTH_COLUMN_NAME = "lineStrokeWidth";
   static final String LOCKED_LAYER_COLUMN_NAME = "locked";
   static final String SOURCE_URI_COLUMN_NAME = "sourceURI";
   /**
    * Area stroke colour handed to each polygon child by setAllPolygonsToDefaultStyle.
    */
   @DatabaseField(columnName = "areaStrokeColorString")
   public String areaStrokeColorString;
   /**
    * Boxed Float, so unlike lineStrokeWidth it can be null in memory; the column default of 4.0
    * matches the fallback used in applyGlobalStyles.
    */
   @DatabaseField(
      columnName = "areaStrokeWidth",
      defaultValue = "4.0"
   )
   public Float areaStrokeWidth;
   /**
    * Absolute path of the local copy of an imported file, set by createNewDataLayer;
    * getDestinationFile, getFileName and getTempFilePath all read it, and new File(null) throws,
    * so getDestinationFile needs it set.
    */
   @DatabaseField(columnName = "fileName"
   )
   public String fileName;
   @DatabaseField(columnName = "fillColorString"
   )
   public String fillColorString;
   @DatabaseField(columnName = "lineColorString"
   )
   public String lineColorString;
   @DatabaseField(
      columnName = "lineStrokeWidth",
      defaultValue = "4.0"
   )
   public float lineStrokeWidth;
   @DatabaseField(columnName = "nativeLayerIndex"
   )
   public int nativeLayerIndex;
   /**
    * String form of the Uri the layer was imported from, returned by getSourceUri for the import
    * job.
    */
   @DatabaseField(columnName = "sourceURI"
   )
   private String sourceURI;
   /**
    * A locked layer is never handed out as the default or named layer, and deleteLayersForIds
    * moves it to the parent folder instead of removing it.
    */
   @DatabaseField(columnName = "locked"
   )
   public boolean locked = false;
   /**
    * Foreign without auto-refresh, so ORMLite fills in only the related ImportJob's id when
    * loading this row.
    */
   @DatabaseField(
      columnName = "importJob",
      foreign = true
   )
   public ImportJob importJob = null;
   /**
    * Foreign with auto-refresh, so the icon row is loaded together with the folder; getIcon covers
    * rows whose icon is missing.
    */
   @DatabaseField(
      columnName = "icon_id",
      foreign = true,
      foreignAutoRefresh = true
   )
   public PlacemarkIcon icon;

   /**
    * No-argument constructor for ORMLite to build loaded rows; it sets neither icon nor date,
    * which getIcon and getDate fill in lazily.
    */
   public PlacemarkFolder() {
   }

   /**
    * Gives a new layer the default icon and a creation date before it is stored.
    */
   public PlacemarkFolder(String title) {
      super(title);
      this.icon = PlacemarkIcon.defaultIcon();
      this.dateCreated = new Date();
   }

   /**
    * Links the folder to the map through MapLayer first, then returns whatever
    * DatabaseHelper.create returns for the stored folder.
    */
   private static PlacemarkFolder createNewLayerOnMap(String title, Map map) {
      PlacemarkFolder folder = new PlacemarkFolder(title);
      MapLayer.create(map, folder);
      return DatabaseHelper.create(folder);
   }

   /**
    * Stores the folder with no map link; createNewSubFolder uses it, because the sub-folder is
    * attached under a parent instead.
    */
   private static PlacemarkFolder createNewLayer(String title) {
      return DatabaseHelper.create(new PlacemarkFolder(title));
   }

   /**
    * Titles the layer with the file name minus its extension, so "trail.kml" becomes "trail", and
    * returns null when the Uri yields no file name; the source Uri and local path are set after
    * the row exists, so update() is needed to persist them.
    */
   public static PlacemarkFolder createNewDataLayer(Map map, Uri uri) {
      String fileNameFromUri = FileUtils.getFileNameFromUri(uri);
      if(fileNameFromUri != null) {
         PlacemarkFolder folder = createTopLevelLayerOnMap(FilenameUtils.removeExtension(fileNameFromUri), map);
         folder.sourceURI = uri.toString();
         folder.fileName = FileUtils.getLocalFile(uri, true).getAbsolutePath();
         folder.update();
         return folder;
      } else {
         return null;
      }
   }

   /**
    * Only styles and saves the folder when creation returned non-null; otherwise the null is
    * passed back to the caller.
    */
   public static PlacemarkFolder createTopLevelLayerOnMap(String title, Map map) {
      PlacemarkFolder folder = createNewLayerOnMap(title, map);
      if(folder != null) {
         folder.applyGlobalStyles();
         folder.update();
      }

      return folder;
   }

   /**
    * A null parent id selects root-level children; each item is cast, so every child of the
    * placemark-folder type must resolve to a PlacemarkFolder.
    */
   public static List<PlacemarkFolder> getAllRootLayers() {
      List<FolderChild> children = FolderChild.getChildrenForFolderOfType(null, FolderItem.EFolderItemType.eFolderItemPlacemarkFolder);
      ArrayList<PlacemarkFolder> layers = new ArrayList<>();
      Iterator<FolderChild> iterator = children.iterator();

      while(iterator.hasNext()) {
         layers.add((PlacemarkFolder)iterator.next().getFolderItem());
      }

      return layers;
   }

   @Override
   public PlacemarkFolder createNewSubFolder(String title) {
      PlacemarkFolder folder = createNewLayer(title);
      folder.applyFolderStyle(this);
      this.addChild(folder);
      return folder;
   }

   @Override
   public FolderItem.EFolderItemType getFolderItemType() {
      return FolderItem.EFolderItemType.eFolderItemPlacemarkFolder;
   }

   /**
    * Replaces a missing icon, or one whose id is 0, with the default icon in memory only; no
    * update() is made here.
    */
   public PlacemarkIcon getIcon() {
      if(this.icon == null || this.icon.id == 0) {
         this.icon = PlacemarkIcon.defaultIcon();
      }

      return this.icon;
   }

   public static PlacemarkFolder create(PlacemarkFolder folder) {
      return DatabaseHelper.create(folder);
   }

   /**
    * Makes and sets a new default layer, titled with the localized layer string, when the map has
    * none or its default is locked; with no current application instance the existing default
    * comes back unchanged, even if null or locked.
    */
   public static PlacemarkFolder getOrCreateActiveLayerForMap(Map map) {
      AllabexMapsBaseApplication currentInstance = AllabexMaps.getCurrentInstance();
      PlacemarkFolder defaultLayer = map.getDefaultLayer();
      if(currentInstance != null && (defaultLayer == null || defaultLayer.locked)) {
         defaultLayer = createTopLevelLayerOnMap(currentInstance.getResources().getString(R.string.layer), map);
         defaultLayer.applyGlobalStyles();
         map.setDefaultLayer(defaultLayer);
         map.update();
      }

      return defaultLayer;
   }

   /**
    * Reads the measure-tool preference keys, falling back to orange and a width of 4.0, and
    * persists the result; the line colour and area stroke colour are read from the same key.
    */
   void applyGlobalStyles() {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());
      this.lineColorString = preferences.getString("MEASURE_TOOL_LINE_COLOR_STRING", MapFeatureGeometry.ORANGE_COLOR);
      this.lineStrokeWidth = preferences.getFloat("MEASURE_TOOL_LINE_STROKE", 4.0F);
      this.fillColorString = preferences.getString("MEASURE_TOOL_FILL_COLOR_STRING", MapFeatureGeometry.ORANGE_COLOR);
      this.areaStrokeColorString = preferences.getString("MEASURE_TOOL_LINE_COLOR_STRING", MapFeatureGeometry.ORANGE_COLOR);
      this.areaStrokeWidth = preferences.getFloat("MEASURE_TOOL_AREA_STROKE_WIDTH", 4.0F);
      this.update();
   }

   /**
    * Copies the given folder's style values onto this one and saves them; this folder's area
    * stroke colour comes from the other folder's line colour.
    */
   private void applyFolderStyle(PlacemarkFolder folder) {
      this.lineColorString = folder.lineColorString;
      this.lineStrokeWidth = folder.lineStrokeWidth;
      this.fillColorString = folder.fillColorString;
      this.areaStrokeColorString = folder.lineColorString;
      this.areaStrokeWidth = folder.areaStrokeWidth;
      this.update();
   }

   /**
    * The list must support removal: locked ids are removed from it, and the ids left over drive
    * every bulk delete that follows, so the caller's list is changed; ids with no PlacemarkFolder
    * row stay in it.
    */
   public static void deleteLayersForIds(List<UUID> layerIds, UUID parentFolderId) {
      if(layerIds != null && !layerIds.isEmpty()) {
         Iterator<UUID> iterator = layerIds.iterator();

         while(iterator.hasNext()) {
            UUID layerId = iterator.next();
            PlacemarkFolder layer = (PlacemarkFolder)DatabaseHelper.getForId(PlacemarkFolder.class, layerId);
            if(layer != null) {
               if(!layer.locked) {
                  // Tells MapLayer the layer is gone, then deletes any ImportJob stored under the
                  // same id as the layer.
                  MapLayer.layerDeleted(layerId);
                  ImportJob importJob = DatabaseHelper.getForId(ImportJob.class, layerId);
                  if(importJob != null) {
                     importJob.delete();
                  }
               } else {
                  // Locked layers are not deleted; they are moved to the parent folder instead
                  FolderChild folderChild = DatabaseHelper.getForId(FolderChild.class, layerId);
                  // With no parent id the locked layer stays where it is, but it is still kept out
                  // of the deletion.
                  if(folderChild != null && parentFolderId != null) {
                     folderChild.parentFolderId = parentFolderId;
                     folderChild.update();
                  }

                  // Removing the id here keeps the geofence, row, map-default, attribute and
                  // folder deletes below from touching the locked layer.
                  iterator.remove();
               }
            }
         }

         // Geofences attached to the layers go first, then the layer rows themselves.
         Geofence.Companion.deleteForFeatureIds(layerIds);
         DatabaseHelper.deleteIds(PlacemarkFolder.class, layerIds);

         try {
            AllabexMapsBaseApplication currentInstance = AllabexMaps.getCurrentInstance();
            if(currentInstance != null) {
               // Sets defaultPlacemarkFolder_id to null on every Map row whose default is one of
               // the deleted layers.
               UpdateBuilder updateBuilder = currentInstance.getDBHelper().getDao(Map.class).updateBuilder();
               updateBuilder.where().in("defaultPlacemarkFolder_id", layerIds);
               updateBuilder.updateColumnValue("defaultPlacemarkFolder_id", null);
               updateBuilder.update();
            }
         } catch (SQLException e) {
            // A failure here is logged and the rest of the deletion still goes ahead.
            DatabaseHelper.logSQLException("Exception updating maps while deleting placemark folders", e);
         }

         // Only the attributeId column is loaded, as the ids are all that is needed to delete the
         // attributes.
         String[] columns = new String[]{"attributeId"};
         List<Attribute> attributes = DatabaseHelper.getForFieldIn(Attribute.class, "folderId", layerIds, columns);
         if(attributes != null && !attributes.isEmpty()) {
            List<Integer> attributeIds = new ArrayList<>(attributes.size());

            for(Attribute attribute : attributes) {
               attributeIds.add(Integer.valueOf(attribute.attributeId));
            }

            Attribute.deleteForAttributeIds(attributeIds);
         }

         // The folder tree entries are removed last, after everything that refers to these layers.
         Folder.deleteFoldersForIds(layerIds, parentFolderId);
      }

   }

   public List<Attribute> getAttributes() {
      return Attribute.getAttributesForFolder(this);
   }

   /**
    * Keeps a child only when its item is non-null and a row of the matching class still exists for
    * its id; children of any other type are dropped.
    */
   public List<FolderItem> getLayerItems() {
      List<FolderItem> items = new ArrayList<>();

      for(FolderChild child : this.getChildren()) {
         FolderItem folderItem = child.getFolderItem();
         if(folderItem == null) {
            continue;
         }

         switch(folderItem.getFolderItemType()) {
         case eFolderItemPlacemark:
            if(DatabaseHelper.getForId(Placemark.class, folderItem.getFolderItemID()) != null) {
               items.add(folderItem);
            }
            break;
         case eFolderItemLine:
         case eFolderItemPolygon:
            if(DatabaseHelper.getForId(MapFeatureGeometry.class, folderItem.getFolderItemID()) != null) {
               items.add(folderItem);
            }
            break;
         case eFolderItemPlacemarkFolder:
            if(DatabaseHelper.getForId(PlacemarkFolder.class, folderItem.getFolderItemID()) != null) {
               items.add(folderItem);
            }
            break;
         default:
            break;
         }
      }

      return items;
   }

   public boolean isDefaultLayerForMap(Map map) {
      PlacemarkFolder defaultLayer = map.getDefaultLayer();
      // Compares by folder id, so a different instance loaded from the same row still counts as
      // the default.
      return defaultLayer != null?defaultLayer.getFolderItemID().equals(this.folderId):false;
   }

   /**
    * Looks each placemark up one at a time by the child's childItemId.
    */
   public List<Placemark> getPlacemarks() {
      List<Placemark> placemarks = new ArrayList<>();
      List<FolderChild> children = this.getChildren();
      if(children != null) {
         Iterator<FolderChild> iterator = children.iterator();

         while(iterator.hasNext()) {
            FolderChild child = iterator.next();
            if(FolderItem.EFolderItemType.eFolderItemPlacemark == child.type) {
               placemarks.add(DatabaseHelper.getForId(Placemark.class, child.childItemId));
            }
         }
      }

      return placemarks;
   }

   /**
    * Asks FolderChild for this folder's children of the given type only, then loads each one as a
    * MapFeatureGeometry.
    */
   public List<MapFeatureGeometry> getMapFeatureGeometryOfType(FolderItem.EFolderItemType type) {
      List<MapFeatureGeometry> geometries = new ArrayList<>();
      List<FolderChild> children = FolderChild.getChildrenForFolderOfType(this.folderId, type);
      if(children != null) {
         Iterator<FolderChild> iterator = children.iterator();

         while(iterator.hasNext()) {
            FolderChild child = iterator.next();
            geometries.add(DatabaseHelper.getForId(MapFeatureGeometry.class, child.childItemId));
         }
      }

      return geometries;
   }

   @Override
   public String getTitle() {
      return this.title;
   }

   @Override
   public Date getDate() {
      // A row loaded with no creation date gets the current time, which is saved so later calls
      // return the same value.
      if(this.dateCreated == null) {
         this.dateCreated = new Date();
         this.update();
      }

      return this.dateCreated;
   }

   /**
    * Scans the map's layers in order and returns the first whose title equals the name exactly,
    * case included, or null when none matches.
    */
   private static PlacemarkFolder getNamedLayerIfExists(Map map, String name) {
      Iterator<PlacemarkFolder> iterator = MapLayer.getLayersForMap(map).iterator();

      PlacemarkFolder folder;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         folder = iterator.next();
      } while(!folder.title.equals(name));

      return folder;
   }

   public static PlacemarkFolder getNamedLayerForMap(Map map, String name) {
      PlacemarkFolder namedLayer = getNamedLayerIfExists(map, name);
      // A locked layer of that name is passed over, so a second layer with the same title is
      // created, for example a new "Tracks" next to a locked "Tracks".
      return namedLayer != null && !namedLayer.locked?namedLayer:createTopLevelLayerOnMap(name, map);
   }

   public static PlacemarkFolder getLayerById(UUID layerId) {
      List<PlacemarkFolder> layers = getLayersById(Collections.singletonList(layerId));
      // Null when no row has that id.
      return layers.size() > 0?layers.get(0):null;
   }

   static List<PlacemarkFolder> getLayersById(List<UUID> layerIds) {
      return DatabaseHelper.getForFieldIn(PlacemarkFolder.class, "folderId", layerIds);
   }

   /**
    * Finds the feature's FolderChild row and returns the layer that is its parent, or null when
    * that parent is not a PlacemarkFolder row.
    */
   public static PlacemarkFolder getLayerForMapFeature(FolderItem item) {
      return getLayerForFolderChild(null, FolderChild.getFolderChildForItem(item));
   }

   public static PlacemarkFolder getLayerForMapFeatureId(UUID featureId) {
      return getLayerForFolderChild(null, FolderChild.getFolderChildForItem(featureId));
   }

   /**
    * The child must be non-null, as its parentFolderId is read at once; fallback is returned when
    * no layer matches.
    */
   private static PlacemarkFolder getLayerForFolderChild(PlacemarkFolder fallback, FolderChild child) {
      List<PlacemarkFolder> layers = getLayersById(Collections.singletonList(child.parentFolderId));
      return layers != null && layers.size() > 0?layers.get(0):fallback;
   }

   public static List<PlacemarkFolder> getAllLayersForMap(Map map) {
      return getAllLayersForMapId(map.mapId);
   }

   /**
    * Each top-level layer is added, and then the same list is handed to
    * FolderChild.getAllChildrenRecursively for that layer's nested placemark folders.
    */
   public static List<PlacemarkFolder> getAllLayersForMapId(UUID mapId) {
      List<PlacemarkFolder> allLayers = new ArrayList<>();
      List<PlacemarkFolder> layersForMap = MapLayer.getLayersForMap(mapId);
      if(layersForMap != null) {
         Iterator<PlacemarkFolder> iterator = layersForMap.iterator();

         while(iterator.hasNext()) {
            PlacemarkFolder folder = iterator.next();
            allLayers.add(folder);
            FolderChild.getAllChildrenRecursively(folder.folderId, FolderItem.EFolderItemType.eFolderItemPlacemarkFolder, allLayers);
         }
      }

      return allLayers;
   }

   /**
    * Saves this folder's flag first; when recursive, children are sorted by type so placemarks and
    * geometries are each updated in one batch, and sub-folders recurse depth-first with recursive
    * set.
    */
   public void setVisible(boolean isVisible, boolean recursive) {
      this.isVisible = isVisible;
      this.update();
      if(recursive) {
         List<FolderChild> children = this.getChildren();
         List<UUID> placemarkIds = new ArrayList<>();
         List<UUID> geometryIds = new ArrayList<>();
         List<UUID> subFolderIds = new ArrayList<>();
         Iterator<FolderChild> iterator = children.iterator();

         while(iterator.hasNext()) {
            FolderChild child = iterator.next();
            switch(child.type) {
            case eFolderItemPlacemark:
               placemarkIds.add(child.childItemId);
               break;
            case eFolderItemLine:
            case eFolderItemPolygon:
               geometryIds.add(child.childItemId);
               break;
            case eFolderItemPlacemarkFolder:
               subFolderIds.add(child.childItemId);
               break;
            default:
               break;
            }
         }

         if(placemarkIds.size() > 0) {
            GeometryFeature.setVisible(placemarkIds, Placemark.class, this.isVisible);
         }

         if(geometryIds.size() > 0) {
            GeometryFeature.setVisible(geometryIds, MapFeatureGeometry.class, this.isVisible);
         }

         if(subFolderIds.size() > 0) {
            Iterator<UUID> subFolderIterator = subFolderIds.iterator();

            while(subFolderIterator.hasNext()) {
               PlacemarkFolder subFolder = DatabaseHelper.getForId(PlacemarkFolder.class, subFolderIterator.next());
               if(subFolder != null) {
                  subFolder.setVisible(this.isVisible, true);
               }
            }
         }
      }

   }

   /**
    * Locking always spreads to every nested placemark folder, each saved on its own; placemarks
    * and geometries are not changed.
    */
   public void lockLayer(boolean locked) {
      this.locked = locked;
      this.update();
      Iterator<FolderChild> iterator = FolderChild.getChildrenForFolderOfType(this.folderId, FolderItem.EFolderItemType.eFolderItemPlacemarkFolder).iterator();

      while(iterator.hasNext()) {
         PlacemarkFolder subFolder = DatabaseHelper.getForId(PlacemarkFolder.class, iterator.next().childItemId);
         if(subFolder != null) {
            subFolder.lockLayer(locked);
         }
      }

   }

   /**
    * Reads the icon field directly rather than getIcon, so a folder with no icon leaves its
    * placemarks as they are.
    */
   public void setAllPlacemarksToDefaultIcon() {
      if(this.icon != null) {
         List<UUID> placemarkIds = new ArrayList<>();
         Iterator<FolderChild> iterator = this.getChildren().iterator();

         while(iterator.hasNext()) {
            FolderChild child = iterator.next();
            if(FolderItem.EFolderItemType.eFolderItemPlacemark == child.type) {
               placemarkIds.add(child.childItemId);
            }
         }

         // All the folder's placemark ids are updated to this icon in one call.
         Placemark.updatePlacemarkIcon(placemarkIds, this.icon);
      }

   }

   /**
    * Loads each polygon child and applies the folder's area stroke colour, width and fill,
    * skipping ids with no geometry row.
    */
   public void setAllPolygonsToDefaultStyle() {
      Iterator<FolderChild> iterator = this.getChildren().iterator();

      while(iterator.hasNext()) {
         FolderChild child = iterator.next();
         if(FolderItem.EFolderItemType.eFolderItemPolygon == child.type) {
            MapFeatureGeometry geometry = DatabaseHelper.getForId(MapFeatureGeometry.class, child.childItemId);
            if(geometry != null) {
               geometry.updateAreaStyle(this.areaStrokeColorString, this.areaStrokeWidth, this.fillColorString);
            }
         }
      }

   }

   /**
    * Loads each line child and applies the folder's line colour and width, skipping ids with no
    * geometry row.
    */
   public void setAllLinesToDefaultStyle() {
      Iterator<FolderChild> iterator = this.getChildren().iterator();

      while(iterator.hasNext()) {
         FolderChild child = iterator.next();
         if(FolderItem.EFolderItemType.eFolderItemLine == child.type) {
            MapFeatureGeometry geometry = DatabaseHelper.getForId(MapFeatureGeometry.class, child.childItemId);
            if(geometry != null) {
               geometry.updateLineStyle(this.lineColorString, this.lineStrokeWidth);
            }
         }
      }

   }

   @Override
   public String getSourceUri() {
      return this.sourceURI;
   }

   @Override
   public File getDestinationFile() {
      // For "/data/park.kml" this returns the file itself, while "/data/park.kmz" or a ".zip"
      // returns the temp cache directory for that file.
      File file = new File(this.fileName);
      String extension = FilenameUtils.getExtension(this.fileName);
      // Archives are extracted into a temporary cache directory
      return !extension.equalsIgnoreCase("kmz") && !extension.equalsIgnoreCase("zip")?file:FileUtils.getTempCacheDirForFile(Uri.fromFile(file));
   }

   @Override
   public String getFileName() {
      return this.fileName;
   }

   @Override
   public String getTempFilePath() {
      // Returns the same path as getFileName.
      return this.fileName;
   }

   @Override
   public void delete() {
      // This folder's FolderChild row shares its id, which supplies the parent used if the layer
      // is locked and must be moved there.
      FolderChild folderChild = DatabaseHelper.getForId(FolderChild.class, this.folderId);
      UUID parentFolderId = null;
      if(folderChild != null) {
         parentFolderId = folderChild.parentFolderId;
      }

      // Wrapped in a new ArrayList because deleteLayersForIds removes locked ids from the list it
      // receives, which a singleton list cannot do.
      deleteLayersForIds(new ArrayList<>(Collections.singletonList(this.folderId)), parentFolderId);
   }

   /**
    * A null container is replaced by a new one; when recursive, each sub-folder collects its own
    * features into a fresh container, which already holds its deeper descendants, and those lines,
    * polygons and placemarks are merged in, while mPlacemarkFolders holds only direct children.
    */
   Folder.FolderItemsByType getLayerFeaturesByType(Folder.FolderItemsByType itemsByType, boolean recursive) {
      if(itemsByType == null) {
         itemsByType = new Folder.FolderItemsByType();
      }

      Folder.FolderItemsByType folderItemsByType = this.getFolderItemsByType(itemsByType);
      if(recursive) {
         for(PlacemarkFolder folder : folderItemsByType.mPlacemarkFolders) {
            Folder.FolderItemsByType subFolderItems = folder.getLayerFeaturesByType(true);
            folderItemsByType.mLines.addAll(subFolderItems.mLines);
            folderItemsByType.mPolygons.addAll(subFolderItems.mPolygons);
            folderItemsByType.mPlacemarks.addAll(subFolderItems.mPlacemarks);
         }
      }

      return folderItemsByType;
   }

   public Folder.FolderItemsByType getLayerFeaturesByType(boolean recursive) {
      return this.getLayerFeaturesByType(null, recursive);
   }

   /**
    * Layer maps come from MapLayer and destination maps from the destination folder's feature
    * links; a null destination means the root level.
    */
   public static PlacemarkFolder.ELayerMoveBlockedReason shouldAllowLayerMove(UUID layerId, UUID destinationFolderId) {
      List<Map> layerMaps = MapLayer.getMapsForSubLayer(layerId);
      FolderChild folderChild = FolderChild.getFolderChildForItem(layerId);
      if(folderChild != null) {
         UUID parentFolderId = folderChild.parentFolderId;
         // The move is blocked when the current and destination parents are both null or are equal
         // ids.
         if(parentFolderId == null && destinationFolderId == null || parentFolderId != null && destinationFolderId != null && parentFolderId.equals(destinationFolderId)) {
            return PlacemarkFolder.ELayerMoveBlockedReason.eBlockedSameDestination;
         }
      }

      List<Map> destinationMaps = new ArrayList<>();
      if(destinationFolderId != null) {
         destinationMaps = GeometryFeature.getMapsForFeatureId(destinationFolderId);
      }

      // A layer may only move where it stays linked to the same set of maps
      if(destinationMaps.size() == 0 && destinationFolderId == null) {
         return PlacemarkFolder.ELayerMoveBlockedReason.eAllowed;
      } else if(destinationMaps.size() > 0 && layerMaps.size() > 0) {
         // Both sides need the same maps: a layer on maps A and B may go to a folder on B and A,
         // but not to one on A only.
         return destinationMaps.size() == layerMaps.size() && destinationMaps.containsAll(layerMaps)?PlacemarkFolder.ELayerMoveBlockedReason.eAllowed:PlacemarkFolder.ELayerMoveBlockedReason.eBlockedDifferentMapLinkage;
      } else {
         // Reached when exactly one side has maps, or the destination is a folder with no maps:
         // allowed only if the layer itself has no maps.
         return layerMaps.size() == 0?PlacemarkFolder.ELayerMoveBlockedReason.eAllowed:PlacemarkFolder.ELayerMoveBlockedReason.eBlockedDifferentMapLinkage;
      }
   }

   /**
    * Counts children by type and joins one plural phrase per non-zero count with ", ", so 2
    * placemarks and 1 area give two parts; it returns an empty string when there are no children
    * or none of the four types.
    */
   public String getContentsDescription(Context context) {
      String description = "";
      List<FolderChild> children = this.getChildren();
      if(children != null) {
         if(this.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPlacemarkFolder) {
            int placemarkCount = 0;
            int lineCount = 0;
            int areaCount = 0;
            int layerCount = 0;
            Iterator<FolderChild> iterator = children.iterator();

            while(iterator.hasNext()) {
               FolderChild child = iterator.next();
               switch(child.type) {
               case eFolderItemPlacemark:
                  ++placemarkCount;
                  break;
               case eFolderItemLine:
                  ++lineCount;
                  break;
               case eFolderItemPolygon:
                  ++areaCount;
                  break;
               case eFolderItemPlacemarkFolder:
                  ++layerCount;
                  break;
               default:
                  break;
               }
            }

            ArrayList<String> parts = new ArrayList<>();
            if(placemarkCount > 0) {
               parts.add(context.getResources().getQuantityString(R.plurals._d_placemark_plural, placemarkCount, Integer.valueOf(placemarkCount)));
            }

            if(lineCount > 0) {
               parts.add(context.getResources().getQuantityString(R.plurals._d_tracks_lines_plural, lineCount, Integer.valueOf(lineCount)));
            }

            if(areaCount > 0) {
               parts.add(context.getResources().getQuantityString(R.plurals._d_areas_plural, areaCount, Integer.valueOf(areaCount)));
            }

            if(layerCount > 0) {
               parts.add(context.getResources().getQuantityString(R.plurals._d_layers_plural, layerCount, Integer.valueOf(layerCount)));
            }

            if(!parts.isEmpty()) {
               description = TextUtils.join(", ", parts);
            }
         } else {
            // Only reached when getFolderItemType is overridden to a different type; then every
            // child counts as an item.
            description = context.getResources().getQuantityString(R.plurals._d_items_plural, children.size(), Integer.valueOf(children.size()));
         }
      }

      return description;
   }

   @Override
   public boolean equals(Object other) {
      if(other instanceof PlacemarkFolder) {
         PlacemarkFolder folder = (PlacemarkFolder)other;
         // Only folderId is compared, so two copies of the same row are equal whatever their other
         // fields.
         return this.folderId.equals(folder.folderId);
      } else {
         return false;
      }
   }

   /**
    * Maps inside a collection are named by the collection title just once, so maps M1 and M2 in
    * collection C plus standalone M3 give "C, M3" in the template; with no maps the result is an
    * empty string.
    */
   public String getAttachedMapsList(Context context) {
      List<Map> mapsForSubLayer = MapLayer.getMapsForSubLayer(this.folderId);
      StringBuilder builder = new StringBuilder();
      String attachedMaps = "";
      HashSet<MapFolder> collectionFolders = new HashSet<>();
      if(mapsForSubLayer.size() > 0) {
         for(Map map : mapsForSubLayer) {
            // Maps belonging to a collection are listed once by the collection's title
            MapFolder collectionFolder = MapCollections.collectionFolder(map);
            if(collectionFolder != null) {
               if(!collectionFolders.contains(collectionFolder)) {
                  collectionFolders.add(collectionFolder);
                  if(builder.length() > 0) {
                     builder.append(", ");
                  }
                  builder.append(collectionFolder.title);
               }
            } else {
               if(builder.length() > 0) {
                  builder.append(", ");
               }
               builder.append(map.title);
            }
         }

         attachedMaps = String.format(context.getString(R.string.attached_maps_template), builder.toString());
      }

      return attachedMaps;
   }

   @Override
   public Geofence getGeofence() {
      // Looks up the geofence tied to this layer through the Geofence companion.
      return Geofence.Companion.findGeofenceForLayer(this);
   }

   @Override
   public int getSearchResultItemType() {
      return 0;
   }

   /**
    * Layer imports are reported as not being map store jobs.
    */
   @Override
   public boolean isMapStoreJob() {
      return false;
   }

   /**
    * Results of shouldAllowLayerMove.
    */
   public enum ELayerMoveBlockedReason {
      eAllowed,
      eBlockedSameDestination,
      eBlockedDifferentMapLinkage,
      eInvalidDestination
   }
}
