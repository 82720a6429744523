/*
 * Stores a drawn line, track or polygon as a database row holding its stroke and fill colours,
 * stroke width and measurement units, and builds such rows from API features or map points. The
 * create paths share one sequence: fill in a default title numbered from the count of same-type
 * siblings in the layer, a creation date and colours, persist through createFeature, attach to the
 * layer, ensure units are set, then write coordinates through GeometryData and refresh. Vertices
 * are read lazily from GeometryData and cached in mVertices, and track fixes append to both the
 * stored binary data and that cache. Descriptions measure length, area or track statistics for
 * display.
 */
package com.Allabex.Model;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapServices.Generated.MeasurementService;
import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.R;
import com.Allabex.Tracking.Generated.TrackGeneration;
import com.Allabex.Tracking.Generated.TrackStatistics;
import com.Allabex.Tracking.TrackStatisticsManager;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.UnitsUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
@DatabaseTable
public class MapFeatureGeometry extends GeometryFeature implements FolderItem{

    private static final String TAG = "MapGeometry";

    /**
     * With foreignAutoRefresh, ORMLite loads the referenced unit row whenever this feature is
     * read, so distanceUnit is usable without a separate refresh; a null here is replaced by the
     * default unit in loadUnitsAndSaveIfNeeded.
     */
    @DatabaseField(columnName = DISTANCE_UNIT_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    public CustomUnit distanceUnit;
    @DatabaseField(columnName = AREA_UNIT_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    public CustomUnit areaUnit;

    /**
     * Colour string parsed by GraphicsUtils.getColorFromString; the create paths default it to the
     * layer's line colour, or ORANGE_COLOR when there is none.
     */
    @DatabaseField (columnName = COLOR_COLUMN_NAME)
    public String colorString;
    static final String DISTANCE_UNIT_COLUMN_NAME = "distanceUnit";
    static final String AREA_UNIT_COLUMN_NAME = "areaUnit";
    static final String FILL_COLOR_COLUMN_NAME = "fillColorString";

    /**
     * A null value means the feature has no fill, which getFillColor reports as a null Integer.
     */
    @DatabaseField (columnName = "fillColorString")
    public String fillColorString;

    private static final String COLOR_COLUMN_NAME = "colorString";
    static final String STROKE_WIDTH_COLUMN_NAME = "strokeWidth";

    /**
     * Kept as a String because the annotation's defaultValue takes text; it has to match
     * DEFAULT_LINE_THICKNESS_F.
     */
    static final String DEFAULT_LINE_THICKNESS_S = "4.0";
    public static final float DEFAULT_LINE_THICKNESS_F = 4f;
    /**
     * For lines created inside a layer, this is overwritten with the layer's lineStrokeWidth after
     * creation.
     */
    @DatabaseField (columnName = STROKE_WIDTH_COLUMN_NAME, defaultValue = DEFAULT_LINE_THICKNESS_S)
    public float strokeWidth;

    /**
     * In-memory cache with no database column; it stays null until getVertices or
     * addLocationFixToGeometry first loads it.
     */
    private List<Vertex> mVertices = null;

    /// Creates a MapFeatureGeometry from an API feature
    public static MapFeatureGeometry createFromFeature(Feature myFeature, PlacemarkFolder layer)
    {
        // The geometry type is set from hasFill before getFolderItemType is used below, so the
        // title count looks at polygons or lines to match.
        MapFeatureGeometry feature = new MapFeatureGeometry();

        feature.dateCreated = myFeature.getTimeCreated();
        feature.strokeWidth = myFeature.getStrokeWidth();
        feature.colorString = ImportExportConverter.convertStrokeColor(myFeature.getStrokeColor());
        feature.fillColorString = ImportExportConverter.convertStrokeColor(myFeature.getFillColor());

        if(myFeature.getHasFill())
        {
            feature.geometryType = EGeometryFeatureType.ePolygon;
        }
        else
        {
            feature.geometryType = EGeometryFeatureType.eLine;
        }

        // Default units are assigned here, before the row is created by createFeature.
        feature.loadUnitsAndSaveIfNeeded();

        // A null or locked layer stops creation: nothing is persisted, an error is logged and null
        // is returned.
        if(layer != null && !layer.locked) {
            // Counting same-type children numbers the title; with two existing polygons in the
            // layer, the format receives 3.
            List<FolderChild> children = FolderChild.getChildrenForFolderOfType(layer.folderId, feature.getFolderItemType());
            long numberOfFeatures = 0;

            if (children != null) {
                numberOfFeatures = children.size();
            }

            int titleFormat;
            if (myFeature.getHasFill()) {
                titleFormat = R.string.new_polygon_title_format;
            } else {
                titleFormat = R.string.new_line_title_format;
            }
            feature.title = String.format(AllabexMaps.getCurrentInstance().getString(titleFormat), numberOfFeatures + 1);

            // A null result ends creation before the layer link or any geometry data are written.
            feature = createFeature(feature, true);

            if (feature == null) {
                return null;
            }
            layer.addChild(feature);
            // Coordinates are stored only after the feature row exists and is linked, and refresh
            // reloads the persisted state.
            GeometryData.createGeometryData(feature, myFeature.getGeometryData());
            feature.refresh();
            return feature;
        }
        else
        {
            Log.e(TAG, "createFromFeature: failed no valid layer");
            return null;
        }
    }

    ////////////
    // Add to Existing Layer //
    ///////////

    public static MapFeatureGeometry createTrack(MapFeatureGeometry feature, Map map) {

        // The type is set to eTrack before createLine so the track title format is chosen; no
        // points are passed, so no geometry is written yet and fixes arrive later through
        // addLocationFixToGeometry.
        PlacemarkFolder layer = PlacemarkFolder.getOrCreateActiveLayerForMap(map);
        feature.geometryType = EGeometryFeatureType.eTrack;

        return createLine(feature, map, null, layer, true);
    }

    /**
     * Layer may be null: the title count is then zero, so numbering starts at 1, and both colours
     * fall back to ORANGE_COLOR.
     */
    public static void createPolygon(MapFeatureGeometry feature, Map map, List<List<MapPoint>> points, PlacemarkFolder layer, boolean doNotify)
    {
        if (feature.title == null || feature.title.isEmpty()) {
            List<FolderChild> children = layer != null
                    ? FolderChild.getChildrenForFolderOfType(layer.folderId, EFolderItemType.eFolderItemPolygon)
                    : null;
            long numberOfFeatures = 0;

            if (children != null) {
                numberOfFeatures = children.size();
            }

            feature.title = String.format(AllabexMaps.getCurrentInstance().getString(R.string.new_polygon_title_format), numberOfFeatures + 1);
        }

        if (feature.dateCreated == null)
            feature.dateCreated = new Date();

        if(feature.colorString == null) {

            if (layer != null && layer.lineColorString != null) {
                feature.colorString = layer.lineColorString;
            } else {
                feature.colorString = ORANGE_COLOR;
            }
        }

        // The fill default also comes from the layer's line colour, because the layer is not given
        // a separate fill colour here.
        if(feature.fillColorString == null)
        {
            if (layer != null && layer.lineColorString != null) {
                feature.fillColorString = layer.lineColorString;
            } else {
                feature.fillColorString = ORANGE_COLOR;
            }
        }

        // The row is persisted first, because addChild and the geometry data refer to the created
        // feature.
        feature = createFeature(feature, doNotify);

        if(feature == null) return;

        if(layer != null) {
            layer.addChild(feature);
        }

        feature.loadUnitsAndSaveIfNeeded();

        if(points != null) {

            // Each ring is converted on its own; a point whose conversion returns null is dropped,
            // so a ring of 4 points with one unconvertible point stores 3 locations, and a ring
            // with no convertible points is still added, empty.
            Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);

            final List<List<Location>> locationList = new ArrayList<List<Location>>();

            for (List<MapPoint> mapPoints : points) {
                final List<Location> locations = new ArrayList<Location>();

                for (MapPoint mapPoint : mapPoints) {
                    Location location = georeferencing.convertMapPointToLocation(mapPoint);
                    if (location == null) continue;

                    locations.add(location);
                }

                locationList.add(locations);
            }

            GeometryData.createPolygonDataForFeature(feature, locationList);
        }

        feature.refresh();

    }

    /**
     * Returns the persisted feature, or null when createFeature fails; tracks pass null mapPoints,
     * so only the row and layer link are created.
     */
    public static MapFeatureGeometry createLine(MapFeatureGeometry feature, Map map, List<MapPoint> mapPoints, PlacemarkFolder layer, boolean doNotify)
    {
        if(feature.title == null || feature.title.isEmpty())
        {
            List<FolderChild> children = null;

            if(layer != null)
            {
                children = FolderChild.getChildrenForFolderOfType(layer.folderId, EFolderItemType.eFolderItemLine);
            }

            long numberOfFeatures = 0;

            if (children != null) {
                numberOfFeatures = children.size();
            }

            int titleFormat;
            // Tracks and plain lines share the line count, since getFolderItemType maps both to
            // eFolderItemLine, but they get different title formats.
            if(feature.geometryType == EGeometryFeatureType.eTrack) {
                titleFormat = R.string.new_track_title_format;
            } else {
                titleFormat = R.string.new_line_title_format;
            }
            feature.title = String.format(AllabexMaps.getCurrentInstance().getString(titleFormat), numberOfFeatures + 1);
        }

        if (feature.dateCreated == null)
            feature.dateCreated = new Date();

        if(feature.colorString == null) {

            if (layer != null && layer.lineColorString != null) {
                feature.colorString = layer.lineColorString;
            } else {
                feature.colorString = ORANGE_COLOR;
            }
        }

        feature = createFeature(feature, doNotify);

        if(feature == null) return null;

        if(layer != null) {
            layer.addChild(feature);
        }

        feature.loadUnitsAndSaveIfNeeded();

        // After creation, the layer's stroke width and any layer line colour replace whatever the
        // feature held, including a colour passed in by the caller.
        if(layer != null) {
            feature.strokeWidth = layer.lineStrokeWidth;
            if (layer.lineColorString != null) {
                feature.colorString = layer.lineColorString;
            }

            // Persists the layer's width and colour that were applied after creation.
            feature.update();
        }

        if(mapPoints != null) {

            // Map points without a location from the map's georeferencing are skipped rather than
            // failing the whole line.
            Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
            List<Location> locations = new ArrayList<Location>();

            for(MapPoint mapPoint : mapPoints)
            {
                Location location = georeferencing.convertMapPointToLocation(mapPoint);
                if(location == null) continue;

                locations.add(location);
            }

            GeometryData.createLineDataForFeature(feature, locations);
        }

        feature.refresh();

        return feature;
    }

    public static MapFeatureGeometry getForId(UUID id) {
        return DatabaseHelper.getForId(MapFeatureGeometry.class, id);
    }

    /**
     * Delegates to deleteFeaturesById exactly as deleteFeatureById does; both remove rows of this
     * class for the given ids.
     */
    static void deleteMapGeometryById(List<UUID> folderIds, boolean doNotify) {
        deleteFeaturesById(folderIds, MapFeatureGeometry.class, doNotify);
    }

    ////
    // FOLDERITEM INTERFACE //
    ///

    public static final String ADDED = GeometryFeature.getAddActionForClass(MapFeatureGeometry.class);         //Notification thrown when a MapFeatureGeometry has been created
    public static final String DELETED = GeometryFeature.getDeleteActionForClass(MapFeatureGeometry.class);     //Notification thrown when a MapFeatureGeometry has been deleted
    public static final String UPDATED = GeometryFeature.getUpdateActionForClass(MapFeatureGeometry.class);     //Notification thrown when a MapFeatureGeometry has been updated

    public static void deleteFeatureById(List<UUID> folderIds, boolean doNotify) { deleteFeaturesById(folderIds, MapFeatureGeometry.class, doNotify); }

    @Override
    public UUID getFolderItemID() {
        return geometryFeatureId;
    }

    @Override
    public EFolderItemType getFolderItemType()
    {
        // Lines, tracks and any other type count as line items; only polygons are reported as
        // polygon items.
        switch(geometryType)
        {
            case eLine:
            case eTrack:
                return EFolderItemType.eFolderItemLine;

            case ePolygon:
                return EFolderItemType.eFolderItemPolygon;

            default:
                return EFolderItemType.eFolderItemLine;
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Date getDate() {
        return dateCreated;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Returns the cached list itself, so changes made by the caller alter the cache that
     * addLocationFixToGeometry appends to.
     */
    public List<Vertex> getVertices() {
        InitializeVertices();
        return mVertices;
    }

    /**
     * Read from GeometryData on each call; unlike vertices, track points are not cached.
     */
    public List<TrackPoint> getTrackPoints()
    {
        return GeometryData.getTrackPointsForFeature(geometryFeatureId);
    }

    private void InitializeVertices() {
        // lazy initialization
        // once initialized, always in sync, create it once
        if(mVertices == null) {
            // Which vertices are read depends on geometryType, so the type has to be correct
            // before the first load.
            mVertices = GeometryData.getVerticesForType(geometryFeatureId, geometryType);
        }
    }

    public boolean hasGeometry() {

        // Need this to be capable of checking for track status without building the vertex array
        if (mVertices==null) {
            // Null or zero-length binary data counts as no geometry; once the cache is loaded, an
            // empty vertex list does too.
            byte[] data = GeometryData.getBinaryDataForFeature(geometryFeatureId);
            return (data != null && data.length > 0);
        } else {
            return mVertices.size() > 0;
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getColor() {
        return GraphicsUtils.getColorFromString(colorString);
    }

    private boolean hasFillColor()
    {
        return fillColorString != null;
    }

    public Integer getFillColor()
    {
        // Boxed Integer so a missing fill can be returned as null instead of a colour value.
        return hasFillColor() ? GraphicsUtils.getColorFromString(fillColorString) : null;
    }

    public String getDescriptionAsString(Context context)
    {
        // Joins the lines with newline separators and no trailing newline; an empty description
        // gives an empty string.
        List<String> strings = getDescription(context);

        StringBuilder finalString = new StringBuilder();

        for(String string : strings)
        {
            if(finalString.length() > 0)
            {
                finalString.append("\n");
            }

            finalString.append(string);
        }

        return finalString.toString();
    }

    /**
     * update() is called only when at least one unit was defaulted, so repeated calls on a
     * complete feature write nothing.
     */
    private void loadUnitsAndSaveIfNeeded() {
        boolean areGeometryChanged = false;

        if(this.distanceUnit == null)
        {
            distanceUnit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE);
            areGeometryChanged = true;
        }

        if(areaUnit == null)
        {
            areaUnit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.AREA);
            areGeometryChanged = true;
        }

        if(areGeometryChanged) {
            update();
        }
    }

    public ArrayList<String> getDescription(Context context)
    {
        ArrayList<String> ret = new ArrayList<String>();

        // Units are filled first because the line and polygon branches format their measurements
        // with distanceUnit and areaUnit.
        loadUnitsAndSaveIfNeeded();

        switch(geometryType) {
            case eLine:
                // The feature is converted to its API form so MeasurementService can measure it; a
                // zero distance adds no line.
                final Feature feature = ImportExportConverter.convertFeature(null, this);
                final double distance = MeasurementService.getFeatureDistance(feature);
                if(distance > 0) {
                    ret.add(distanceUnit.getDisplayValueForMeters(distance));
                }
                break;

            case eTrack:
                // Track text follows the imperial-units preference, not this feature's
                // distanceUnit; the duration is divided by 1000 before formatting, so 90000
                // becomes 90.
                boolean imperialUnits = UnitsUtils.useImperialUnits();
                TrackStatistics stats = TrackStatisticsManager.instance(context).statisticsForLine(geometryFeatureId);
                if (stats!=null) {
                    ret.add(
                            String.format(AllabexMaps.getAppContext().getString(R.string.track_details_template),
                                    UnitsUtils.formatDistance(stats.distance(), imperialUnits),
                                    UnitsUtils.formatTime(stats.duration() / 1000))
                    );
                }
                break;

            case ePolygon:
                final Feature featureArea = ImportExportConverter.convertFeature(null, this);
                final double area = MeasurementService.getFeatureArea(featureArea);
                // The perimeter is measured as the polygon's distance, and both the area and
                // perimeter lines are added only when the area is greater than zero.
                final double perimeter = MeasurementService.getFeatureDistance(featureArea);

                if(area > 0) {
                    String areaString = areaUnit.getDisplayValueForMeters(area);
                    String perimeterString = distanceUnit.getDisplayValueForMeters(perimeter);

                    String formatAreaString = context.getString(R.string.area_description_template);
                    String formatPerimeterString = context.getString(R.string.perimeter_description_template);

                    ret.add(String.format(formatAreaString, areaString));
                    ret.add(String.format(formatPerimeterString, perimeterString));
                }
                break;
        }

        return ret;
    }

    public void addLocationFixToGeometry(TrackPoint lastTrackPoint, TrackGeneration trackGeneration, boolean doNotify)
    {
        // Order matters: the generation absorbs the point, its serialized track replaces the
        // stored binary data, and then the point is appended to the vertex cache, which is loaded
        // first so mVertices is not null.
        if(geometryType == EGeometryFeatureType.eTrack) {
            if(trackGeneration != null) {
                trackGeneration.updateTrack(lastTrackPoint);

                byte[] binaryData = trackGeneration.saveTrack();
                GeometryData.updateTrackBinaryData(this, binaryData);

                InitializeVertices();
                mVertices.add(ImportExportConverter.TrackPointToVertex(lastTrackPoint));
            } else {
                Log.e(TAG, "could not store track, No BinaryGeometry Object!");
            }
        } else {
            Log.e(TAG, "Attempted to update location on a non-track geometry");
        }

        // The notification is sent whenever doNotify is set, including after either error branch,
        // and carries the feature id as the FEATURE_ID extra.
        if(doNotify) {

            Intent intent = new Intent(GEOMETRY_UPDATED);
            intent.putExtra("FEATURE_ID", geometryFeatureId);

            sNotifier.notify(intent);
        }
    }

    /**
     * Only polygons take the area style; for any other type the call changes nothing and nothing
     * is saved.
     */
    void updateAreaStyle(String newColor, float newLineWidth, String newFillColor) {

        if (getFolderItemType() == EFolderItemType.eFolderItemPolygon) {
            this.colorString = newColor;
            this.strokeWidth = newLineWidth;
            this.fillColorString = newFillColor;
            update();
        }
    }

    /**
     * Applies to lines and tracks, both of which report eFolderItemLine; polygons are left
     * unchanged.
     */
    void updateLineStyle(String newColor, float newLineWidth) {
        if (getFolderItemType() == EFolderItemType.eFolderItemLine) {
            this.colorString = newColor;
            this.strokeWidth = newLineWidth;
            update();
        }
    }

    // Colors
    public static String GREEN_COLOR = "#FF4CD964";
    /**
     * Colours are #AARRGGBB strings; orange is the fallback stroke and fill colour in createLine
     * and createPolygon.
     */
    public static String ORANGE_COLOR = "#FFFF9500";
    public static String YELLOW_COLOR = "#FFFFCC00";
    public static String RED_COLOR = "#FFF93A2F";
    public static String BLUE_COLOR = "#FF007AFF";
    public static String BLACK_COLOR = "#FF000000";
    public static String WHITE_COLOR = "#FFFFFFFF";

    // Status Codes
    public final static String GEOMETRY_UPDATED = "GEOMETRY_UPDATED"; // Notification thrown when geometry has successfully updated
}
