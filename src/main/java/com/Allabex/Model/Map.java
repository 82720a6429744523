/*
 * Stores a map record as an ORMLite row and answers questions about one map: its pixel bounds,
 * whether a point or GPS location falls on it, and its distance from the current location through
 * georeferencing from MapGeometry. Constructors fill fields from a source URI, a file name and
 * optional store product details, while instance update/refresh calls and static helpers read and
 * write the table. A map in a collection shares one default placemark folder with the other
 * members. deleteForMapIds removes files, dependent rows and the map rows, then broadcasts so open
 * screens reload.
 */
package com.Allabex.Model;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.Allabex.JobProcessor.IJobObject;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.NativeMapStore.NativeProductDetails;
import com.Allabex.R;
import com.Allabex.Search.SearchResultItem;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.GeometryUtils;
import com.Allabex.Utilities.GeometryUtilsMeasurements;
import com.Allabex.Utilities.Size;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Rows are keyed by mapId, and equals and compareTo also use only mapId, so two instances loaded
 * separately for the same row are equal and sort together.
 */
@DatabaseTable
public class Map extends BaseModel<UUID> implements FolderItem, IJobObject, Geofence.GeofenceFeature, SearchResultItem, Comparable<Map> {
    public static final String MAP_ADDED = "com.Allabex.MAP_ADDED";
    /**
     * Broadcast by updateToReadyToView, carrying the map's UUID under MAP_ID.
     */
    public static final String MAP_READY_TO_VIEW = "com.Allabex.MAP_READY_TO_VIEW";
    /**
     * Broadcast by deleteForMapIds once rows are gone, with no extras.
     */
    public static final String MAP_RELOAD_ALL = "com.Allabex.MAP_RELOAD_ALL";
    public static final String MAP_ID = "MAP_ID";

    /**
     * The static queries filter on these names; changing a value renames the column its field maps
     * to, and existing rows would no longer match.
     */
    public static final String ACTIVE_COLUMN_NAME = "active";
    public static final String IMPORT_DPI_COLUMN_NAME = "importDpi";
    public static final String MAP_ID_COLUMN_NAME = "mapId";
    public static final String MAP_STORE_CONTENT_ID_COLUMN_NAME = "mapStoreContentId";
    public static final String DEFAULT_PLACEMARK_FOLDER_COLUMN_NAME = "defaultPlacemarkFolder_id";
    public static final String DATE_CREATED_COLUMN_NAME = "dateCreated";
    public static final String LAST_VIEWED_COLUMN_NAME = "lastViewed";
    public static final String IS_GETTING_STARTED_MAP_COLUMN_NAME = "isGettingStartedMap";
    public static final String PRODUCT_VERSION_FAMILY_ID_COLUMN_NAME = "productFamilyId";
    public static final String PRODUCT_VERSION_NUMBER_COLUMN_NAME = "productVersionNumber";

    private static final String TAG = "Map";
    private static final String STATE_COLUMN_NAME = "state";
    private static final String IMAGE_WIDTH_COLUMN_NAME = "imageWidthPixels";
    private static final String IMAGE_HEIGHT_COLUMN_NAME = "imageHeightPixels";
    private static final String MAP_STORE_PRODUCT_NUMBER_COLUMN_NAME = "mapStoreProductNumber";

    /**
     * Each instance made with new gets a fresh random UUID, and that UUID is the primary key.
     */
    @DatabaseField(columnName = MAP_ID_COLUMN_NAME, id=true)
    public final UUID mapId = UUID.randomUUID();

    @Override
    public String getSourceUri() {
        return sourceURI;
    }

    @Override
    public File getDestinationFile() {
        // The PDF location comes from the app's map data manager, based on this map object.
        return AllabexMaps.getCurrentInstance().getMapDataManager().getPDFFileForMapObject(this);
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean isMapStoreJob() {

        // Same test as isMapStoreMap: a non-null, non-empty product number marks a store download.
        return mapStoreProductNumber != null &&
               mapStoreProductNumber.length() > 0;
    }

    @Override
    public String getTempFilePath() {
        return this.tempFilePath;
    }

    /**
     * Counted by numberOfActiveMaps, and required to be false by numberOfInactiveMaps and
     * getActiveMapCandidates.
     */
    @DatabaseField(columnName = ACTIVE_COLUMN_NAME)
    public boolean active = false;

    @DatabaseField
    public long diskSizeBytes;

    @DatabaseField
    public String sourceURI;

    @DatabaseField
    public float lastZoom;

    @DatabaseField
    public float lastPanX;

    @DatabaseField
    public float lastPanY;

    @DatabaseField
    public String lastUsedWaypoint;

    @DatabaseField(columnName = MAP_STORE_CONTENT_ID_COLUMN_NAME)
    public String mapStoreContentId;

    @DatabaseField(columnName = MAP_STORE_PRODUCT_NUMBER_COLUMN_NAME)
    public String mapStoreProductNumber;

    @DatabaseField
    public String published;

    @DatabaseField
    public String publishedBy;

    @DatabaseField
    public String storeDescription;

    @DatabaseField(index=true)
    public String title;

    @DatabaseField
    public boolean external;

    @DatabaseField
    public String fileName;

    @DatabaseField(columnName = IMAGE_WIDTH_COLUMN_NAME)
    public int imageWidthPixels;

    @DatabaseField(columnName = IMAGE_HEIGHT_COLUMN_NAME)
    public int imageHeightPixels;

    /**
     * Foreign auto-refresh loads the folder's fields together with the map; getDefaultLayer still
     * refreshes it again before returning.
     */
    @DatabaseField(columnName = DEFAULT_PLACEMARK_FOLDER_COLUMN_NAME,foreign = true, foreignAutoRefresh = true)
    private PlacemarkFolder defaultPlacemarkFolder;
    /**
     * ORMLite stores the enum by constant name, and a stored name that matches no constant loads
     * as eMapStateUnknown, so renaming a constant turns existing rows unknown. The field stays
     * null until a state is set.
     */
    @DatabaseField(columnName = STATE_COLUMN_NAME, unknownEnumName = "eMapStateUnknown")
    private EMapState state = null;

    /**
     * In-memory cache for sizeInPixels, not a column.
     */
    private Size mJpegImageSize = null;
    @DatabaseField(dataType=DataType.DATE_LONG, columnName = DATE_CREATED_COLUMN_NAME)
    public Date dateCreated;

    @DatabaseField(dataType=DataType.DATE_LONG, columnName = LAST_VIEWED_COLUMN_NAME)
    public Date lastViewed;

    // the dpi value we used when last importing the map
    @DatabaseField(columnName = IMPORT_DPI_COLUMN_NAME)
    public double importDpi;

    @DatabaseField
    public String backupImagePath;

    @DatabaseField
    public String tempFilePath;

    @DatabaseField
    public String thumbnailPath;

    @DatabaseField
    public String password;

    @DatabaseField(columnName = PRODUCT_VERSION_FAMILY_ID_COLUMN_NAME)
    public String productFamilyId;

    /**
     * Rows written without a value get 1; getMapsByFaimilyId compares this number against a
     * requested version.
     */
    @DatabaseField(columnName = PRODUCT_VERSION_NUMBER_COLUMN_NAME, defaultValue = "1")
    public Integer productVersionNumber;

    @DatabaseField(columnName = IS_GETTING_STARTED_MAP_COLUMN_NAME)
    public boolean isGettingStartedMap;

    public enum EMapState {
        eMapStateUnknown,
        eMapStateReadyToDownload,
        eMapStateDownloadStopped,
        eMapStateDownloading,
        eMapStateReadyToGenerateJPEG,
        eMapStateGenerateJPEGStopped,
        eMapStateGeneratingJPEG,
        eMapStateReadyToGenerateBackgroundJPEG,
        eMapStateGenerateBackgroundJPEGStopped,
        eMapStateGeneratingBackgroundJPEG,
        eMapStateReadyToView,
        eMapStateReadyToUnzip,
        eMapStateUnzipping,
        eMapStateUnzipStopped
    }

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    public Map() {
    }

    /**
     * Rewrites the URI scheme, derives the title from the file name, copies any store details,
     * then stamps creation and last-viewed times with the same moment and records the import DPI
     * preference (a missing preference parses as 0.0).
     */
    public Map(Uri sourceUri, String fileName, long fileSize, NativeProductDetails productDetails, boolean imported) {
        this.sourceURI = getSourceURI(sourceUri);
        this.diskSizeBytes = fileSize;
        this.setFileAndDisplayName(fileName);

        setMapStoreDetails(productDetails);

        // The imported flag is kept only for non-store maps whose URI does not contain that
        // download host; every other map stays non-external, and setMapStoreDetails has already
        // set it false for store maps.
        if((productDetails == null) && !sourceURI.contains("download.mapstore.example")) {
            this.external = imported;
        }

        this.dateCreated = new Date();
        this.lastViewed = new Date();
        // store the dpi value we used when last importing a map.
        this.importDpi = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance()).getString("IMPORT_DPI", "0.0"));
    }

    /**
     * With null details nothing changes, so a non-store map keeps a title from its file name and a
     * null product number.
     */
    private void setMapStoreDetails(NativeProductDetails productDetails) {
        if(productDetails != null) {
            this.mapStoreProductNumber = productDetails.getProductId();
            this.mapStoreContentId = productDetails.getContentId();
            this.title = productDetails.getTitle();
            this.storeDescription = productDetails.getDescription();
            this.publishedBy = productDetails.getPublishedBy();
            this.published = productDetails.getDatePublished();
            this.external = false;
            this.productFamilyId = productDetails.getProductVersionFamilyId();
            this.productVersionNumber = productDetails.getProductVersionNumber();
        }
    }

    private String getSourceURI(Uri sourceUri) {
        String sourceURIString = sourceUri.toString();

        String pdfMapScheme = AllabexMaps.getAppContext().getString(R.string.pdf_map_scheme);
        String customMapScheme = AllabexMaps.getAppContext().getString(R.string.allabex_map_scheme);

        if(sourceUri.getScheme().equalsIgnoreCase(customMapScheme)) {
            sourceURIString = sourceURIString.replace(customMapScheme + "://", "http://");
        } else if(sourceUri.getScheme().equalsIgnoreCase(pdfMapScheme)) {
            sourceURIString = sourceURIString.replace(pdfMapScheme + "://", "http://");
        }

        return sourceURIString;
    }

    public void setFileAndDisplayName(String name) {
        String sanitizedName = FileUtils.sanitizeFileName(name, null);
        int periodIndex = sanitizedName.lastIndexOf(".");

        // A period at index 0 or no period both fall to the untitled name, e.g. ".pdf" or "trail".
        // If sanitizing leaves "trail.pdf" unchanged, fileName is "trail.pdf" and title is
        // "trail".
        if(periodIndex > 0) {
            this.fileName = sanitizedName;
            this.title = this.fileName.substring(0, periodIndex);
        } else {
            this.title = AllabexMaps.getCurrentInstance().getResources().getString(R.string.untitled_map);
            // With no usable extension the file name becomes the localized untitled title itself.
            this.fileName = this.title;
        }
    }

    @Override
    public String toString() {
        return "id="+this.mapId+"title="+this.title+"filename="+this.fileName+"size="+this.diskSizeBytes;
    }

    @Override
    public int compareTo(Map inMap) {
        return this.mapId.compareTo(inMap.mapId);
    }
    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Sets the cache and both column fields in memory only; the size reaches the database when the
     * map is next updated.
     */
    public void setSizeInPixels(Size pdfSize) {
        mJpegImageSize = pdfSize;
        imageWidthPixels = pdfSize.getWidth();
        imageHeightPixels = pdfSize.getHeight();
    }

    /**
     * Returns the cached size; on first use it builds one from the stored width and height.
     */
    public Size sizeInPixels() {
        if(mJpegImageSize == null) {
            // reload the stored size from the database if it is missing
            if(imageWidthPixels == 0 || imageHeightPixels == 0) {
                // A zero width or height means the fields were never loaded or set, so the row is
                // reloaded first.
                refresh();
            }

            // Cached even if the reloaded values are still zero, so later calls do not hit the
            // database again.
            mJpegImageSize = new Size(imageWidthPixels, imageHeightPixels);
        }

        return mJpegImageSize;
    }
    public boolean isMapStoreMap() {
        return mapStoreProductNumber != null && !mapStoreProductNumber.isEmpty();
    }

    @Override
    public UUID getFolderItemID() {
        return this.mapId;
    }

    @Override
    public EFolderItemType getFolderItemType() {
        return FolderItem.EFolderItemType.eFolderItemMap;
    }

    @Override
    public void delete() {
        Map.deleteForMapIds(Collections.singletonList(this.mapId));
    }

    /**
     * If this map belongs to a collection, the first member with a default folder supplies it,
     * refreshed. If none has one, this map's own field is returned without a refresh. Outside a
     * collection, the map's own folder is refreshed and returned.
     */
    public PlacemarkFolder getDefaultLayer() {
        List<Map> maps = MapCollections.mapsInCollection(this);
        if(maps != null) {
            // check the map collection for a default layer
            for(Map mapInCollection : maps) {
                if(mapInCollection.defaultPlacemarkFolder != null) {
                    mapInCollection.defaultPlacemarkFolder.refresh();
                    return mapInCollection.defaultPlacemarkFolder;
                }
            }
        } else {
            if(this.defaultPlacemarkFolder != null) {
                this.defaultPlacemarkFolder.refresh();
            }
        }
        return this.defaultPlacemarkFolder;
    }

    /**
     * Clearing the folder on every member and writing each one before setting this map keeps one
     * default layer per collection, which is the layer getDefaultLayer finds first.
     */
    public void setDefaultLayer(PlacemarkFolder defaultLayer) {
        // remove any default layers that have already been set on maps associated with this collection.
        List<Map> maps = MapCollections.mapsInCollection(this);

        if(maps != null) {
            for(Map mapInCollection : maps) {
                mapInCollection.defaultPlacemarkFolder = null;
                mapInCollection.update();
            }
        }

        this.defaultPlacemarkFolder = defaultLayer;

        // Written last, so this map's new value is not overwritten by the clearing pass even if
        // the collection list holds another instance of it.
        this.update();
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public Date getDate() {
        return this.dateCreated;
    }

    @Override
    public Long getSize() {
        return this.diskSizeBytes;
    }

    @Override
    public Double distanceToCurrentLocation(Location currentLocation) {
        // Stays null when no location is given or when GeometryUtils cannot measure to the map
        // edge, for example when the map has no usable geometry.
        Double distance = null;

        GeometryUtilsMeasurements measurements = new GeometryUtilsMeasurements();

        if (currentLocation != null) {
            if (GeometryUtils.DistanceToMapEdgeFromPoint(this, currentLocation, measurements)) {
                distance = measurements.distance;
            }
        }

        return distance;
    }

    /**
     * Bounds are half-open: with a width of 1000, x = 999.9 is on the map but x = 1000 is off.
     */
    private boolean pointIsOnMap(double pixelX, double pixelY) {
        Size mapSize = sizeInPixels();

        return pixelX < mapSize.getWidth() && pixelX >= 0 &&
                pixelY < mapSize.getHeight() && pixelY >= 0;
    }

    public boolean pointIsOnMap(MapPoint point) {
        // A null point, e.g. from a failed location conversion, counts as off the map.
        if(point == null) return  false;

        return pointIsOnMap(point.x, point.y);
    }

    public boolean coordinateIsOnMap(Location coord) {
        // Without georeferencing there is no location-to-pixel conversion, so the result is false.
        Georeferencing geoRef = MapGeometry.getInstance().getGeoreferencingForMap(this);

        if (geoRef != null) {
            return pointIsOnMap(geoRef.convertLocationToMapPoint(coord));
        }
        return false;
    }

//      ------------------------------------- Database Support ----------------------------------------

    public EMapState getState() {
        return this.state;
    }

    public void setState(EMapState newState) {
        this.state = newState;
    }

    /**
     * Saves the state before broadcasting, so receivers that read the row already see
     * ready-to-view.
     */
    public void updateToReadyToView() {
        this.state = EMapState.eMapStateReadyToView;
        this.update();
        sendNotification(MAP_READY_TO_VIEW, this);
    }

    public boolean isReadyToView() {
        // A state that was never set counts as not ready.
        return this.state != null ? this.state.equals(EMapState.eMapStateReadyToView) : false;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Map)) {
            return false;
        }
        Map theItem = (Map) object;
        return this.mapId.equals(theItem.mapId);
    }

    /**
     * SQL failures are logged and not rethrown, so callers cannot tell whether the write happened.
     */
    public void update(Dao<Map, UUID> mapDAO) {
        try {
            mapDAO.update(this);
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception updating object", e);
        }
    }

    public void refresh(Dao<Map, UUID> mapDAO) {
        try {
            mapDAO.refresh(this);
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception updating object", e);
        }
    }

    public boolean hasReferencing() {
        MapGeometry geometry = MapGeometry.getInstance();
        // The MapGeometry singleton may be absent, and then the map counts as having no
        // referencing.
        return geometry != null && geometry.getGeoreferencingForMap(this) != null;
    }

    public static List<Map> getAllMaps() {
        return DatabaseHelper.getAll(Map.class);
    }
    /**
     * Get maps for the given map IDs.
     * @param mapIds List of map IDs
     */
    public static List<Map> getMapsById(List<UUID> mapIds) {
        return DatabaseHelper.getForFieldIn(Map.class, MAP_ID_COLUMN_NAME, mapIds);
    }

    public static Map getMapById(UUID mapId) {
        return DatabaseHelper.getForId(Map.class, mapId);
    }

    /**
     * Checks whether a map with the given Map Store product ID exists in the database
     */
    public static boolean productExists(int mapProductId) {
        // Any row with a matching product number counts, in whatever state it is.
        List<Map> maps = DatabaseHelper.getForFieldEq(Map.class, MAP_STORE_PRODUCT_NUMBER_COLUMN_NAME, mapProductId);

        return (maps != null && maps.size() > 0);
    }

    /**
     * Deletes all maps and related objects for the provided map list
     */
    public static void deleteForMapIds(List<UUID> mapIds) {
        // Null or empty input returns before any delete or broadcast.
        if(mapIds == null || mapIds.isEmpty()) {
            return;
        }

        // Get maps that we will delete to access file system items and dependent objects
        List<Map> mapsToDelete = DatabaseHelper.getForFieldIn(Map.class, MAP_ID_COLUMN_NAME, mapIds);

        // The maps are loaded first because file paths, the import job and product updates are
        // reached through the map objects, which are gone once the rows are deleted.
        if(mapsToDelete != null && !mapsToDelete.isEmpty()) {
            // Delete dependent items for each map
            for (Map map : mapsToDelete) {
                // Removes folder-child rows whose parent folder id is this map's id, each through
                // its own delete.
                for (FolderChild childItem : FolderChild.getChildItemsForFolder(map.mapId)) {
                    childItem.delete();
                }

                // An import job uses the same UUID as its map, so it is looked up by the map id.
                ImportJob newMapImportJob = DatabaseHelper.getForId(ImportJob.class, map.mapId);

                if (newMapImportJob != null) {
                    newMapImportJob.delete();
                }

                // Delete the map's folder
                File mapBaseFolder = AllabexMaps.getCurrentInstance().getMapDataManager().getBaseFolderForMapObject(map);

                // The whole base folder is removed from disk only if it is present.
                if(mapBaseFolder != null && mapBaseFolder.exists()) {
                    FileUtils.DeleteFolder(mapBaseFolder);
                }

                ProductUpdates.Companion.deleteProductUpdate(map);

                AnalyticEvents.Companion.reportMapListMapDeleted(map);
            }
        }

        // Bulk deletes keyed by the ids run even when no map rows were found, and the map rows are
        // deleted last, after the tables that refer to them.
        DatabaseHelper.deleteForForeignIds(ExporterOptions.class, "mapId_id", mapIds);
        // Delete items contained in the map's dependent SQL tables
        MapLayer.deleteItemsById(mapIds);
        FolderChild.deleteItemsById(mapIds);
        Geofence.Companion.deleteForFeatureIds(mapIds);
        DatabaseHelper.deleteIds(Map.class, mapIds);

        // Both broadcasts go out whenever the list was non-empty, even if nothing matched; one
        // refreshes feature views, the other triggers MAP_RELOAD_ALL.
        Intent intent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");
        LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(intent);

        // Send notification to refresh
        Intent intent2 = new Intent(Map.MAP_RELOAD_ALL);
        LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(intent2);
    }

    public static void printMapDebuggingDetails() {
        // Logs each ready-to-view map as assignment-style lines at error level, with its
        // coordinate bounds when both geometry and referencing exist.
        List<Map> maps = DatabaseHelper.getForFieldEq(Map.class, STATE_COLUMN_NAME, EMapState.eMapStateReadyToView);

        if (maps != null) {
            for (Map m : maps) {
                List<String> pieces = new ArrayList<>();
                pieces.add("Map map = new Map();");
                pieces.add(String.format("map.mapStoreProductNumber=\"%s\";", m.mapStoreProductNumber));
                pieces.add(String.format("map.title=\"%s\";", m.title));

                MapGeometry mapGeometry = MapGeometry.getInstance();
                MapGeometry.MapGeometryItem item = mapGeometry.getGeometryForMap(m);
                Georeferencing referencing = item != null ? item.getGeoreferencing() : null;

                if (item != null && referencing != null) {
                    // A fixed locale keeps the number format independent of the device locale.
                    pieces.add(String.format(Locale.CANADA, "map.coordMaxX=%f;", item.getCoordMaxX()));
                    pieces.add(String.format(Locale.CANADA, "map.coordMaxY=%f;", item.getCoordMaxY()));
                    pieces.add(String.format(Locale.CANADA, "map.coordMinX=%f;", item.getCoordMinX()));
                    pieces.add(String.format(Locale.CANADA, "map.coordMinY=%f;", item.getCoordMinY()));
                } else {
                    pieces.add("Geometry is unavailable");
                    pieces.add("Referencing is unavailable");
                }

                Log.e(TAG, TextUtils.join("\n", pieces));
            }
        }
    }

    /**
     * Counts rows with active set; a query failure is reported and gives 0, the same as having no
     * active maps.
     */
    public static long numberOfActiveMaps(Dao<Map, UUID> mapDao) {
        long value = 0;
        try {
            QueryBuilder<Map, UUID> queryBuilder = mapDao.queryBuilder();
            Where<Map, UUID> where = queryBuilder.where();
            where.eq(ACTIVE_COLUMN_NAME, true);
            queryBuilder.setCountOf(true);
            value = mapDao.countOf(queryBuilder.prepare());
        } catch (SQLException e) {
            // for some reason we can't fetch the value, so send the error and we'll just return 0;
            Log.e(TAG, "Could not read numberOfActiveMaps");
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
        return value;
    }

    /**
     * Counts maps with no store product number that are not the getting-started map; returns 0 if
     * the query fails.
     */
    public static long numberOfCustomMaps() {
        long value = 0;
        try {
            Dao<Map, UUID> mapDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(Map.class);
            QueryBuilder<Map, UUID> queryBuilder = mapDao.queryBuilder();
            queryBuilder.where().isNull(MAP_STORE_PRODUCT_NUMBER_COLUMN_NAME).and().
                    eq(IS_GETTING_STARTED_MAP_COLUMN_NAME, false);
            queryBuilder.setCountOf(true);
            value = mapDao.countOf(queryBuilder.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "Could not read numberOfCustomMaps");
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
        return value;
    }

    /**
     * Uses the same filter as getActiveMapCandidates (viewed at least once, not from the store,
     * not getting-started, inactive, ready to view), so this count equals that list's size.
     */
    public static long numberOfInactiveMaps() {
        long value = 0;
        try {
            Dao<Map, UUID> mapDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(Map.class);
            QueryBuilder<Map, UUID> queryBuilder = mapDao.queryBuilder();
            Where<Map, UUID> where = queryBuilder.where();
            where.isNotNull(LAST_VIEWED_COLUMN_NAME).and().isNull(MAP_STORE_PRODUCT_NUMBER_COLUMN_NAME)
                    .and().eq(IS_GETTING_STARTED_MAP_COLUMN_NAME, false)
                    .and().eq(ACTIVE_COLUMN_NAME, false)
                    .and().eq(STATE_COLUMN_NAME, EMapState.eMapStateReadyToView);
            queryBuilder.setCountOf(true);
            value = mapDao.countOf(queryBuilder.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "Could not read numberOfInctiveMaps");
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
        return value;
    }

    /**
     * Returns null, not an empty list, when the query fails, so callers must check for null.
     */
    public static List<Map> getActiveMapCandidates(Dao<Map, UUID> mapDao) {
        List<Map> activeMapCandidates = null;
        try {
            QueryBuilder<Map, UUID> queryBuilder = mapDao.queryBuilder();
            Where<Map, UUID> where = queryBuilder.where();
            where.isNotNull(LAST_VIEWED_COLUMN_NAME).and().isNull(MAP_STORE_PRODUCT_NUMBER_COLUMN_NAME)
                    .and().eq(IS_GETTING_STARTED_MAP_COLUMN_NAME, false)
                    .and().eq(ACTIVE_COLUMN_NAME, false)
                    .and().eq(STATE_COLUMN_NAME, EMapState.eMapStateReadyToView);
            // Descending order puts the most recently viewed map first.
            queryBuilder.orderBy(LAST_VIEWED_COLUMN_NAME, false);
            activeMapCandidates = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "Could not read getActiveMapCandidates");
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
        return activeMapCandidates;
    }

    /**
     * Package-private helper that broadcasts an action locally with the map UUID under MAP_ID.
     */
    static void sendNotification(String notification, Map theMap) {
        Intent broadcast = new Intent(notification);
        broadcast.putExtra(MAP_ID, theMap.mapId);
        LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(broadcast);
    }

    @Override
    public int getSearchResultItemType() {
        // Maps report search result type 0.
        return 0;
    }

    @Override
    public Geofence getGeofence() {
        return Geofence.Companion.findGeofenceForMap(this);
    }

    public ProductUpdates getUpdateInfo() {
       return ProductUpdates.Companion.getProductUpdates(this);
    }

    /**
     * Get the folder for the current Map
     * @return MapFolder
     */
    public MapFolder getMapFolder() {
        FolderChild childItem =  FolderChild.getFolderChildForItem(this.mapId);
        MapFolder mapFolder = null;
        if (childItem != null) {
            UUID folderId = childItem.parentFolderId;
            if (folderId != null) {
                mapFolder = MapFolder.getMapFolderById(folderId);
            }
            if (mapFolder == null) {
                mapFolder = MapFolder.getMapListRootFolder();
            }
        }
        return mapFolder;
    }

    /**
     * Check if Map belongs to Bundle
     * @return boolean
     */
    public boolean isBelongToBundle() {
        // True only when the map sits in a bundle folder whose bundle id equals this map's store
        // product number; non-bundle folders and maps with no folder give false.
        boolean isBelong = false;
        MapFolder mapFolder = this.getMapFolder();
        if (mapFolder != null && mapFolder.isBundle()) {
            isBelong = mapFolder.bundleId.equals(this.mapStoreProductNumber);
        }
        return isBelong;
    }

    public static List<Map> getMapsByFaimilyId(String familyId, int versionNumber) {
        List<Map> versionMaps = new ArrayList<>();
        // A null or empty family id, or version 0, returns an empty list without querying.
        if (familyId == null || familyId.length() == 0 || versionNumber == 0) {
            return versionMaps;
        }

        List<Map> maps = DatabaseHelper.getForFieldEq(Map.class, PRODUCT_VERSION_FAMILY_ID_COLUMN_NAME, familyId);
        if (maps != null) {
            for (Map map : maps) {
                // Keeps only ready maps older than the requested version, e.g. a request for
                // version 3 returns ready maps with version 1 or 2 but not 3 or 4.
                if (map.state == EMapState.eMapStateReadyToView && map.productVersionNumber < versionNumber) {
                    versionMaps.add(map);
                }
            }
        }

        return versionMaps;
    }

    public static List<Map> getMapsByProductIdAndContentId(int productId, int contentId){
        java.util.Map<String, Object> parameters = new HashMap<>();
        // Both ids are matched as strings against their columns, and a row must match both.
        parameters.put(MAP_STORE_PRODUCT_NUMBER_COLUMN_NAME, String.valueOf(productId));
        parameters.put(MAP_STORE_CONTENT_ID_COLUMN_NAME, String.valueOf(contentId));
        return DatabaseHelper.getForFieldValues(Map.class, parameters);
    }

    public static List<Map> getAllAvialableMapsForUpdate() {
        List<Map> availableMapsForUpdate = new ArrayList<>();
        // Maps that are ready to view and have a store product number are the update candidates; a
        // null query result gives an empty list.
        List<Map> maps = DatabaseHelper.getForFieldEq(Map.class, STATE_COLUMN_NAME, EMapState.eMapStateReadyToView);
        if (maps == null) {
            return availableMapsForUpdate;
        }

        for (Map map : maps) {
            if (map.isMapStoreMap()) {
                availableMapsForUpdate.add(map);
            }
        }

        return availableMapsForUpdate;
    }
}
