/*
 * A Placemark is an ORMLite table row for a point feature that belongs to a folder and carries an
 * icon and x/y scale. The create method fills in missing defaults, links the placemark to its
 * folder, stores it through GeometryFeature.createFeature, and then writes its point as vertex
 * geometry data keyed by the feature id. That point is cached in mGpsPoint, loaded lazily, and
 * rewritten when a position is set from a Location or from a map point converted through the map's
 * georeferencing. Static helpers delete placemarks, look them up, and bulk-update or query them by
 * the icon column.
 */
package com.Allabex.Model;

import android.location.Location;

import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable
public class Placemark extends GeometryFeature implements FolderItem {
    private static final String TAG = Placemark.class.getSimpleName();

    private static final String PLACEMARK_ICON_COLUMN_NAME = "icon_id";
    /**
     * foreignAutoRefresh makes ORMLite load the referenced icon row when a placemark is read. The
     * column name constant is shared with the bulk icon update and the icon query below.
     */
    @DatabaseField(columnName = PLACEMARK_ICON_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    public PlacemarkIcon icon;

    /**
     * Unset scales read as 0, and create replaces 0 with 1, so a zero scale cannot be stored
     * through create.
     */
    @DatabaseField
    public float xScale;
    @DatabaseField
    public float yScale;

    public static final String PLACEMARK_ADDED = getAddActionForClass(Placemark.class);
    public static final String PLACEMARK_UPDATED = getUpdateActionForClass(Placemark.class);
    public static final String PLACEMARK_DELETED = getDeleteActionForClass(Placemark.class);

    /**
     * Holds the stored vertex. It stays null until getGpsPoint loads it or a position setter
     * writes it.
     */
    private Vertex mGpsPoint;

    public Placemark() {

    }


    /**
     * Adds the placemark to the provided folder and stores it, with its point at the given location.
     * If no title was provided, a default title is generated based on the number of placemarks in the folder. If no
     * date was provided, the current date is used. If no icon was provided, the folder's icon is assigned.
     * If no scale was set, the default scale (1, 1) is assigned.
     */
    public static Placemark create(Placemark placemark, PlacemarkFolder folder, Location location) {
        return create(placemark, folder, location, true);
    }

    /**
     * The folder is dereferenced for its icon, its visibility and addChild, so it must be non-null
     * even though the title branch allows null. The notify flag is passed to createFeature.
     */
    public static Placemark create(Placemark placemark, PlacemarkFolder folder, Location location, boolean notify) {
        // An empty title is handled like a missing one. For example, if the folder already has 3
        // placemark children, the format receives 3 + 1 = 4. The count is taken before addChild,
        // so the new placemark is not counted.
        if (placemark.title == null || placemark.title.equalsIgnoreCase("")) {
            List<FolderChild> children = null;
            if (folder != null) {
                children = FolderChild.getChildrenForFolderOfType(folder.folderId, FolderItem.EFolderItemType.eFolderItemPlacemark);
            }
            long placemarkCount = children != null ? children.size() : 0;
            placemark.title = String.format(AllabexMaps.getCurrentInstance().getString(R.string.new_placemark_title_format),placemarkCount+1);
        }

        if (placemark.dateCreated == null) {
            placemark.dateCreated = new Date();
        }

        if (0 == placemark.xScale) {
            placemark.xScale = 1;
        }

        if (0 == placemark.yScale) {
            placemark.yScale = 1;
        }

        if (placemark.icon == null) {
            placemark.icon = folder.getIcon();
        }

        // A visible placemark added to a hidden folder makes that folder visible and saves the
        // change.
        if ( ! folder.isVisible && placemark.isVisible) {
            folder.isVisible = true;
            folder.update();
        }

        if (placemark.geometryType == null) {
            placemark.geometryType = EGeometryFeatureType.ePlacemark;
        }

        folder.addChild(placemark);

        // The vertex is written only when createFeature returns a placemark, so a failed insert
        // leaves no point data.
        Placemark newPlacemark = GeometryFeature.createFeature(placemark, notify);

        if (null != newPlacemark) {
            GeometryData.createVertexPointForFeature(newPlacemark, location);
        }

        return newPlacemark;
    }

    public static void deletePlacemarksById(List<UUID> featureIds, boolean notify) {
        GeometryFeature.deleteFeaturesById(featureIds, Placemark.class, notify);
    }

    /**
     * Sets the icon column for every given id in one update statement. The icon must be non-null,
     * and SQL errors are logged rather than thrown.
     */
    static void updatePlacemarkIcon(List<UUID> placemarkIds, PlacemarkIcon icon) {
        try {
            UpdateBuilder<?, ?> updateBuilder = getUpdateBuilderForIds(placemarkIds, Placemark.class);
            updateBuilder.updateColumnValue(PLACEMARK_ICON_COLUMN_NAME, icon.id);
            updateBuilder.update();
        }
        catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception updating placemark icon", e);
        }
    }

    public static Placemark getPlacemarkForId(UUID placemarkId) {
        return DatabaseHelper.getForId(Placemark.class, placemarkId);
    }

    static List<Placemark> getPlacemarksWithIcon(PlacemarkIcon icon) {
        return DatabaseHelper.getForFieldEq(Placemark.class, PLACEMARK_ICON_COLUMN_NAME, icon.id);
    }

    public Vertex getGpsPoint() {
        // If no vertex is stored, the field stays null and the load is tried again on every call.
        if (null == mGpsPoint) {
            mGpsPoint = GeometryData.getVertexPointForFeature(geometryFeatureId);
        }
        return mGpsPoint;
    }

    public void setGpsPoint(Vertex location) {
        mGpsPoint = location;
    }


    @Override
    public void delete(boolean notify) {
        deletePlacemarksById(Collections.singletonList(geometryFeatureId), notify);
    }

    /**
     *  set the position of placemark from Location object. Location object needs to be georeferenced
     * @param loc contains wgs84 latlng which is saved in binary data as vertex object
     */

    public void setPositionFromLocation( Location loc) {
        updateBinaryData(loc);
    }

    /**
     * Creates the vertex when the feature has no binary data or an empty array, and updates it
     * otherwise. Either way the result replaces the cached point.
     */
    private void updateBinaryData(Location loc) {
        byte [] binaryData = GeometryData.getBinaryDataForFeature(geometryFeatureId);

        if ((null == binaryData) || (0 == binaryData.length)) {
            mGpsPoint = GeometryData.createVertexPointForFeature(this, loc);
        }
        else {
            mGpsPoint = GeometryData.updatePointDataForFeature(this, loc);
        }
    }


    /*
    *  set the position of placemark from a tapped mappoint. mappoint must be georeferenced
    *  @param point is the startpoint of the placemark to be created.
    *  @param map is the map on which placemark is tapped
     */

    public boolean setPositionFromMapPoint(MapPoint point, Map map) {
        // Returns false without changing anything when the point is off the map, the map has no
        // georeferencing, or the conversion fails. Otherwise it returns true only if a stored
        // vertex came back.
        if ( ! map.pointIsOnMap(point)) {
            return false;
        }

        Georeferencing geo = MapGeometry.getInstance().getGeoreferencingForMap(map);

        if (null == geo) {
            return false;
        }

        Location loc = geo.convertMapPointToLocation(point);
        if (null == loc) {
            return false;
        }

        updateBinaryData(loc);

        return mGpsPoint != null;
    }

    public Location getWgs84Location() {
        // When no point is stored, the returned Location keeps its zero latitude, longitude and
        // altitude.
        Location loc = new Location("Example_Georeferencing");
        Vertex p = getGpsPoint();
        if (null != p) {
            loc.setLatitude(p.getLatitude());
            loc.setLongitude(p.getLongitude());
            loc.setAltitude(p.getAltitude());
        }
        return loc;
    }

    @Override
    public String toString() {
        // A null or empty title falls back to the localized placeholder string.
        if (title != null && !title.equalsIgnoreCase("")) {
            return title;
        }

        return AllabexMaps.getAppContext().getString(R.string._no_title_);
    }


    //Interface methods
    @Override
    public UUID getFolderItemID() {
        return geometryFeatureId;
    }

    @Override
    public FolderItem.EFolderItemType getFolderItemType() {
        return FolderItem.EFolderItemType.eFolderItemPlacemark;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Date getDate() {
        return dateCreated;
    }

    public PlacemarkIcon getIcon() {
        // A missing icon first triggers a reload of the row from the database. If it is still
        // missing, the default icon is assigned in memory only.
        if (icon == null) {
            this.refresh();
            if (icon == null) {
                icon = PlacemarkIcon.defaultIcon();
            }
        }
        return icon;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

}
