/*
 * Draws a small inset of the current map's collection: each map's footprint as a four-cornered
 * polygon stretched to fill the view, with the current map filled and the others outlined, plus a
 * GPS marker and a crosshair. updateMap and onSizeChanged feed updateMapPolygons, which finds the
 * geographic bounding box of all footprints and turns their corners into pixels through
 * toMapPoint; onDraw then paints those cached pixel polygons. Flings step the view between
 * collapsed, small and large through setGridSize, which starts or stops location updates and asks
 * onMeasure to resize. A tap on the expanded inset is turned back into a location by toLocation
 * and used to recenter the hosting ViewMapActivity's map.
 */
package com.Allabex.UI.CollectionInset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.Allabex.GPS.LocationUpdater;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.R;
import com.Allabex.Tracking.Generated.TrackSatellite;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.GraphicsUtils;
import com.android.gallery3d.ui.PositionController;

import java.util.ArrayList;
import java.util.List;

public class CollectionInsetGridView extends View
{
    private Context context;
    private GestureDetector gestureDetector = null;
    private Paint strokePaint;
    private Paint fillPaint;
    private Map map = null;

    enum EGridViewSize { eCollapsed, eSmall, eLarge };

    private EGridViewSize gridSize = EGridViewSize.eSmall;
    /**
     * Fraction of the shorter screen side that onMeasure uses as the view width; setGridSize sets
     * 0.25 for small and 0.5 for large and leaves it unchanged when collapsing.
     */
    private float scale = 0.25f; // derived from the gridSize;
    /**
     * Position in the collection list of the map whose mapId matches the current map; onDraw fills
     * only the polygon at this index.
     */
    private int currentMapIndex = 0;

    /**
     * Content size inside the padding, set in onSizeChanged; updateMapPolygons does nothing while
     * either value is zero.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;
    private MapGeometry geometry = null;
    /**
     * Geographic extent of the whole collection in degrees. Both start at 1.0 and are replaced
     * once updateMapPolygons finds at least one corner.
     */
    private double lonSpan = 1.0d;
    private double latSpan = 1.0d;
    /**
     * Northwest corner of the collection's bounding box (smallest longitude, largest latitude);
     * toMapPoint and toLocation measure every offset from it.
     */
    private Location topLeftLocation = null;

    /**
     * One pixel polygon per map in collection order, rebuilt by updateMapPolygons and read by
     * onDraw.
     */
    private List<List<MapPoint>> mapPolygons;
    private Location gpsLocation = null;
    private Bitmap gpsBitmap = null;
    private Bitmap staleGpsBitmap = null;
    private Location crossHairLocation = null;
    /**
     * Pixel position where the GPS marker was last drawn; updateGPSLocation compares against it to
     * skip redraws that would not move the marker.
     */
    private MapPoint gpsPoint = null;

    /**
     * Replaced in initialize by the chevron bitmap's size, which onMeasure uses as the whole view
     * size when collapsed.
     */
    private int chevronWidth  = 72;
    private int chevronHeight = 72;
    private int screenWidth = 100;
    private int screenHeight = 100;

    public CollectionInsetScaleView.Callback mCallback = null;
    private LocationUpdater locationUpdater = null;
    private boolean updatingLocation = false;

    public CollectionInsetGridView(Context context) {
        super(context);
        mapPolygons = new ArrayList<>();
        initialize(context);
    }

    public CollectionInsetGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mapPolygons = new ArrayList<>();
        initialize(context);
    }

    public CollectionInsetGridView(Context context, AttributeSet attributeSet, int styleID) {
        super(context, attributeSet, styleID);
        mapPolygons = new ArrayList<>();
        initialize(context);
    }

    /**
     * Runs only once a map is set, the view has a nonzero size and it is visible, so calls made
     * earlier leave the old polygons in place until the next size change or map update.
     */
    private void updateMapPolygons() {
        if (map != null && viewWidth != 0 && viewHeight != 0 && getVisibility() == View.VISIBLE) {
            List<Map> mapCollection = MapCollections.mapsInCollection(map);
            List<List<Location>> collectionPolygons = new ArrayList<>();

            // The bounding box is rebuilt from scratch for every call so that a new collection
            // does not inherit the old extent.
            topLeftLocation = null;
            Location bottomRightLocation = null;
            int mapIndex = 0;
            currentMapIndex = 0;

            for (Map mapFromCollection : mapCollection) {
                if (mapFromCollection.mapId.equals(map.mapId)) {
                    currentMapIndex = mapIndex;
                }
                mapIndex++;

                List<Location> mapPolygon = new ArrayList<>();
                MapGeometry.MapGeometryItem item = geometry.getGeometryForMap(mapFromCollection);
                Location location = null;

                // Corners are added counterclockwise from lower left, so the path in onDraw traces
                // the outline in order; a missing corner is skipped, leaving a polygon with fewer
                // than four points.
                if ((location = item.getLowerLeft()) != null) {
                    mapPolygon.add(location);
                }

                if ((location = item.getLowerRight()) != null) {
                    mapPolygon.add(location);
                }

                if ((location = item.getUpperRight()) != null) {
                    mapPolygon.add(location);
                }

                if ((location = item.getUpperLeft()) != null) {
                    mapPolygon.add(location);
                }

                for (Location polyPoint : mapPolygon) {
                    // The first corner seeds both box corners; after that topLeft keeps the
                    // minimum longitude and maximum latitude and bottomRight keeps the maximum
                    // longitude and minimum latitude.
                    if (topLeftLocation == null) {
                        topLeftLocation = new Location(polyPoint);
                    }
                    else {
                        if (polyPoint.getLongitude() < topLeftLocation.getLongitude()) {
                            topLeftLocation.setLongitude(polyPoint.getLongitude());
                        }
                        if (polyPoint.getLatitude() > topLeftLocation.getLatitude()) {
                            topLeftLocation.setLatitude(polyPoint.getLatitude());
                        }
                    }

                    if (bottomRightLocation == null) {
                        bottomRightLocation = new Location(polyPoint);
                    }
                    else {
                        if (polyPoint.getLongitude() > bottomRightLocation.getLongitude()) {
                            bottomRightLocation.setLongitude(polyPoint.getLongitude());
                        }
                        if (polyPoint.getLatitude() < bottomRightLocation.getLatitude()) {
                            bottomRightLocation.setLatitude(polyPoint.getLatitude());
                        }
                    }

                }

                collectionPolygons.add(mapPolygon);
            }

            // Spans are both positive by construction. For example, corners spanning longitudes 10
            // to 12 and latitudes 48 to 49 give lonSpan 2 and latSpan 1.
            if (bottomRightLocation != null && topLeftLocation != null) {
                lonSpan = bottomRightLocation.getLongitude() - topLeftLocation.getLongitude();
                latSpan = topLeftLocation.getLatitude() - bottomRightLocation.getLatitude();
            }

            // Pixel conversion runs in a second pass because toMapPoint needs the final
            // topLeftLocation and spans from the whole collection.
            mapPolygons.clear();
            for (List<Location> locationPoly : collectionPolygons) {
                List<MapPoint> mapPolygon = new ArrayList<>();

                for (int index = 0; index < locationPoly.size(); ++index) {
                    Location location = locationPoly.get(index);
                    MapPoint polyPoint = toMapPoint(location);
                    mapPolygon.add(polyPoint);
                }

                mapPolygons.add(mapPolygon);
            }
        }
    }

    /**
     * Maps a location linearly into the padded content area, scaling longitude and latitude
     * separately so the collection box fills the view. Example: topLeft at longitude 10 and
     * latitude 49, spans 2 and 1, view 200 by 100; a point at 11 and 48.5 lands at x 100 and y 50
     * plus the paddings. Before a bounding box exists every point maps to 0, 0.
     */
    private MapPoint toMapPoint(Location loc) {
        double mapX = 0;
        double mapY = 0;

        if (topLeftLocation != null) {
            final double lonDiff = loc.getLongitude() - topLeftLocation.getLongitude();
            // Latitude is subtracted the other way round because screen y grows downward while
            // latitude grows northward.
            final double latDiff = topLeftLocation.getLatitude() - loc.getLatitude();

            final double lonPercent = lonDiff / lonSpan;
            final double latPercent = latDiff / latSpan;

            mapX = (lonPercent * viewWidth) + getPaddingLeft();
            mapY = (latPercent * viewHeight) + getPaddingTop();
        }

        return new MapPoint(mapX, mapY);
    }

    /**
     * Called by every constructor, so all paints, bitmaps and screen metrics exist before the
     * first measure or draw.
     */
    private void initialize(Context context) {
        this.context = context;
        this.gestureDetector = new GestureDetector(this.context, new GestureListener());
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(Color.LTGRAY);
        this.strokePaint.setStrokeWidth(1f);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(ContextCompat.getColor(this.context, R.color.AllabexMapsAccentTransparent));

        // The chevron is decoded here only to learn its size; onDraw decodes it again when it
        // draws the collapsed view.
        final Bitmap arrowBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.chevron_right);
        this.chevronWidth = arrowBitmap.getWidth();
        this.chevronHeight = arrowBitmap.getHeight();

        this.geometry = MapGeometry.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The GPS marker takes the colour stored in shared preferences and falls back to the
        // primary colour; the stale marker is always dark grey.
        String colorString = prefs.getString("CURRENT_LOCATION_INDICATOR_COLOR", GraphicsUtils.resourceToColorString(R.color.AllabexMapsPrimary));
        int wheelColor = Color.parseColor(colorString);

        Bitmap blipBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.base_circle_white);
        this.gpsBitmap = GraphicsUtils.colorBitmap(blipBitmap, wheelColor);
        this.staleGpsBitmap = GraphicsUtils.colorBitmap(blipBitmap, ContextCompat.getColor(this.context, R.color.DarkGrey));

        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // The screen size feeds onMeasure; if no window manager is available the 100 by 100
            // defaults remain.
            this.screenWidth  = metrics.widthPixels;
            this.screenHeight = metrics.heightPixels;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Small and large draw the same content, because only the view size differs; collapsed
        // draws just the chevron.
        switch (gridSize)
        {
            case eLarge:
            case eSmall:
                List<Path> inactivePaths = new ArrayList<>();
                int mapIndex = 0;

                for (List<MapPoint> polygon : mapPolygons) {
                    Path path = new Path();
                    int polyPoint = 0;
                    // Each pass draws one edge from the current point to the next, wrapping the
                    // last edge back to point 0 so the outline is closed.
                    while (polyPoint < polygon.size()) {
                        float xFrom = (float)(polygon.get(polyPoint).x);
                        float yFrom = (float)(polygon.get(polyPoint).y);
                        ++polyPoint;
                        float xTo = (float)(polygon.get((polyPoint < polygon.size()) ? polyPoint : 0).x);
                        float yTo = (float)(polygon.get((polyPoint < polygon.size()) ? polyPoint : 0).y);

                        if (polyPoint == 1) {
                            path.moveTo(xFrom, yFrom);
                        }

                        path.lineTo(xTo, yTo);

                        // The path is used only when the fourth edge has been added, so only maps
                        // with all four corners appear.
                        if (polyPoint == 4) {
                            if (mapIndex == currentMapIndex) {
                                canvas.drawPath(path, fillPaint);
                            }
                            else {
                                // Inactive outlines are copied and stroked after the loop so they
                                // sit on top of the filled current map.
                                inactivePaths.add(new Path(path));
                            }
                        }
                    }

                    ++mapIndex;
                }

                for (Path path : inactivePaths) {
                    canvas.drawPath(path, strokePaint);
                }

                if (gpsLocation != null) {
                    Matrix matrix = new Matrix();

                    // Center the bitmap on the GPS point, then shrink it a bit
                    gpsPoint = toMapPoint(gpsLocation);
                    // Translate is applied after scale, so each bitmap pixel is shrunk to 0.75 and
                    // then shifted left and up by 0.75 of half the bitmap width; the width serves
                    // both axes, which centres the marker when the bitmap is square.
                    matrix.preTranslate((float)gpsPoint.x - ((gpsBitmap.getWidth() / 2f) * 0.75f), (float)gpsPoint.y - ((gpsBitmap.getWidth() / 2f) * 0.75f));
                    matrix.preScale(0.75f, 0.75f);

                    // Show an active GPS icon only while updates run and the fix is recent, otherwise show the stale icon
                    boolean showActiveIcon = gpsLocation != null && updatingLocation && System.currentTimeMillis() - gpsLocation.getTime() < 300000L;
                    // 300000 ms is five minutes; an older fix or stopped updates show the grey
                    // marker.
                    canvas.drawBitmap((showActiveIcon) ? gpsBitmap : staleGpsBitmap, matrix, strokePaint);
                }

                if (crossHairLocation != null) {
                    // strokePaint is shared with the inactive outlines, so the white 2.5 px style
                    // used for the 20 px crosshair is reset to light grey and 1 px afterwards.
                    strokePaint.setColor(Color.WHITE);
                    strokePaint.setStrokeWidth(2.5f);

                    MapPoint point = toMapPoint(crossHairLocation);
                    canvas.drawLine((float)point.x - 10, (float)point.y, (float)point.x + 10, (float)point.y, strokePaint);
                    canvas.drawLine((float)point.x, (float)point.y - 10, (float)point.x, (float)point.y + 10, strokePaint);

                    strokePaint.setColor(Color.LTGRAY);
                    strokePaint.setStrokeWidth(1);
                }

                break;
            case eCollapsed:
                // Bitmap for arrow
                final Bitmap mBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.chevron_right);

                canvas.drawBitmap(mBitmap, 0, 0, new Paint());

                break;
            default:
                break;
        }
        
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes through the gesture detector first so flings and taps reach
        // GestureListener.
        boolean result = this.gestureDetector.onTouchEvent(event);

        // Consume events that the Gesture Detector did not handle
        if (!result) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                StringBuilder builder = new StringBuilder();
                builder.append("Action is: ").append(event.getAction());
            }

            // Returning true for every event keeps this view receiving the rest of each gesture.
            result = true;
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        if(gridSize == EGridViewSize.eCollapsed)
        {
            width = this.chevronWidth;
            height = this.chevronHeight;
        }
        else
        {
            // Expanded sizes keep a 3:2 aspect ratio. Example: on a 1080 by 1920 screen at scale
            // 0.25 the width is 270 and the height 180.
            float factor = 2.0f/3.0f;
            width = (int)((Math.min(screenHeight, screenWidth) * scale));
            height = (int)(factor * width);
        }

        if (mCallback != null) {
            // The callback receives height before width, in that order.
            mCallback.onNewDimensions(height, width);
        }

        // EXACTLY specs make the view take these sizes whatever the parent offered.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void updateGPSLocation(Location location) {
        if (location == null) {
            return;
        }

        // The new fix is converted with the current bounding box and compared with the last drawn
        // pixel position, so jitter that does not move the marker by a pixel causes no redraw.
        MapPoint gpsPoint = toMapPoint(location);
        if (gpsLocation == null || this.gpsPoint == null || !gpsPoint.equals(this.gpsPoint)) {
            gpsLocation = location;
            invalidate();
        }
    }

    public void updateCrossHairLocation(Location location) {
        if (location == null) {
            return;
        }

        // Only an exact change of latitude or longitude replaces the crosshair and triggers a
        // redraw.
        boolean sameCoords = crossHairLocation != null && crossHairLocation != null && crossHairLocation.getLatitude() == location.getLatitude() && crossHairLocation.getLongitude() == location.getLongitude();
        if (!sameCoords) {
            crossHairLocation = location;
            invalidate();
        }
    }

    public void updateMap(Map newMap) {
        map = newMap;
        if (map.equals(newMap)) {
            // Rebuilding the polygons also recomputes currentMapIndex, so the fill moves to the
            // new map.
            updateMapPolygons();
            invalidate();
        }
    }

	/**
	 * Converts the location to a pixel on the full-size map image through the map's georeferencing
	 * and centres the hosting map view there at its current scale. Returns false when no map or
	 * georeferencing is available, the location is null, or the point falls outside the image.
	 */
	private boolean moveMapTo(ViewMapActivity viewMapActivity, Location newLocation) {
		boolean success = false;
		
		// Get the georeferencing for our map
		Georeferencing georeferencing = null;
		if (this.map != null)
		{
			georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
		}
		
		// See if we were unable to get the georeferencing which would imply
		// that we either don't have geometry or the geometry data is corrupt.
		if (georeferencing == null)
		{
			// Without a georeferencing the location can't be converted,
			// so simply ignore the op.
			return success;
		}
		
		// Finally, use our location and convert it into the map point.
		MapPoint mapPoint;
		if (newLocation != null)
		{
			mapPoint = georeferencing.convertLocationToMapPoint(newLocation);
			
			// Obtain a pointer to the position controller in the base framework.
			PositionController positionController = viewMapActivity.getMapView().getPositionController();			
			
			// If the map point is not null and within the bounds of the map, then
			// try to center the map on this location.
			if (mapPoint != null && (mapPoint.x >= 0 && mapPoint.x <= positionController.getImageWidth()) && 
					(mapPoint.y >= 0 && mapPoint.y < positionController.getImageHeight()))
			{
				// Finally, center the map on the new location.
				positionController.setPosition(mapPoint.x, mapPoint.y,
						positionController.getScale(), false);
				
				// Set success to true since we were able to complete the center op.
				success = true;
			}
		}
		
		return success;
	}	
		
	public boolean startLocationUpdates() {
        // The context must be an AllabexMapsActionBarActivity. The result is false without fine
        // location permission; otherwise it is whatever startUpdatingLocation returns.
        boolean success = ((AllabexMapsActionBarActivity)getContext()).hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (success) {
            // The updater is created once, and only while the view is visible; its fixes are
            // routed to updateGPSLocation.
            if (locationUpdater == null && getVisibility() == View.VISIBLE) {
                locationUpdater = LocationUpdater.create(LocationUpdater.Strategy.BEST_KNOWN_FIX, new LocationUpdater.LocationUpdaterCallback() {
                    @Override
                    public void onLocationUpdated(Location location, ArrayList<TrackSatellite> arrayList) {
                        updateGPSLocation(location);
                    }
                });
            }

            // This flag is what onDraw checks to choose the active marker over the stale one.
            updatingLocation = true;
            success = locationUpdater.startUpdatingLocation();
        }

        return success;
    }

    /**
     * Stopping keeps the updater so a later start reuses it, and clearing the flag makes onDraw
     * show the stale marker.
     */
    public void stopLocationUpdates() {
        if (locationUpdater != null) {
            locationUpdater.stopUpdatingLocation();
        }

        updatingLocation = false;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Calculate the viewport extents. We subtract the horizontal and vertical paddings
        final float w = width - (getPaddingLeft() + getPaddingRight());
        final float h = height - (getPaddingTop() + getPaddingBottom());

        viewWidth = w;
        viewHeight = h;

        // Resizing changes the pixel scale, so the cached polygons must be rebuilt.
        updateMapPolygons();
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)  {
            // A rightward fling (positive x velocity) grows the inset one step and any other fling
            // shrinks it; the step functions stop at large and collapsed.
            if (velocityX > 0) {
                EGridViewSize newSize = nextLargerSize();
                setGridSize(newSize);
            }
            else {
                EGridViewSize newSize = nextSmallerSize();
                setGridSize(newSize);
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent evt) {
            // Don't return false because we still like to capture tap events
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on the collapsed chevron only expands to small; a tap on an expanded inset
            // needs a bounding box before it can be converted to a location.
            if (gridSize == EGridViewSize.eCollapsed) {
                EGridViewSize newSize = EGridViewSize.eSmall;
                setGridSize(newSize);
            }
            else if (topLeftLocation != null) {
                MapPoint point = new MapPoint((double)e.getX(), (double)e.getY());
                Location location = toLocation(point);
                moveToLocation(location);
            }

            return true;
        }
    }

    /**
     * Returns the current size unchanged when already large, so setGridSize does nothing at the
     * top end.
     */
    private EGridViewSize nextLargerSize()
    {
        EGridViewSize newSize = gridSize;

        switch(gridSize)
        {
            case eCollapsed:
                newSize = EGridViewSize.eSmall;
                break;
            case eSmall:
                newSize = EGridViewSize.eLarge;
                break;
            default:
                break;
        }

        return newSize;
    }

    /**
     * Returns the current size unchanged when already collapsed.
     */
    private EGridViewSize nextSmallerSize()
    {
        EGridViewSize newSize = gridSize;

        switch(gridSize)
        {
            case eSmall:
                newSize = EGridViewSize.eCollapsed;
                break;
            case eLarge:
                newSize = EGridViewSize.eSmall;
                break;
            default:
                break;
        }

        return newSize;
    }

    /**
     * Sizes are applied only on a real change. The callback runs before gridSize is assigned, and
     * requestLayout then makes onMeasure use the new size and scale.
     */
    private void setGridSize(EGridViewSize newSize) {
        if (gridSize != newSize) {
            switch(newSize) {
                case eCollapsed:
                    // Stop location tracking when collapsed
                    stopLocationUpdates();
                    break;
                case eSmall:
                    // Start location tracking when expanded
                    startLocationUpdates();
                    scale = 0.25f;
                    break;
                case eLarge:
                    // Start location tracking when expanded
                    startLocationUpdates();
                    scale = 0.5f;
                    break;
                default:
                    break;
            }

            if (mCallback != null) {
                mCallback.onSizeChanged(newSize);
            }

            gridSize = newSize;
            requestLayout();
        }
    }

    /**
     * The context must be a ViewMapActivity. If the point lies outside the current map, the
     * activity may switch to a neighbouring collection, after which the move is tried once more.
     */
    private void moveToLocation(Location location) {
        ViewMapActivity viewMapActivity = (ViewMapActivity)getContext();

        if (!moveMapTo(viewMapActivity, location)) {
            // Attempt to change map collections. If the new collection has a map
            // at the requested location then move to that location.
            if (viewMapActivity.checkForMapCollectionChange(location,
                    ViewMapActivity.ECollectionChangeType.eCollectionChangeNeighbour,
                    false)) {
                moveMapTo(viewMapActivity, location);
            }
        }
    }

    /**
     * Inverse of toMapPoint: pixel offsets inside the padding become fractions of the view and
     * then degrees from the northwest corner. Example: with the values from toMapPoint, a tap at x
     * 100 and y 50 past the paddings returns longitude 11 and latitude 48.5. topLeftLocation must
     * not be null.
     */
    private Location toLocation(MapPoint point) {
        Location returnLocation = null;
        double mapY = ((double)point.y - getPaddingTop()) / viewHeight;
        double mapX = ((double)point.x - getPaddingLeft()) / viewWidth;

        double lat = mapY * latSpan;
        double lon = mapX * lonSpan;
        lat = topLeftLocation.getLatitude() - lat;
        lon = topLeftLocation.getLongitude() + lon;

        // The returned location carries only latitude and longitude under a fixed provider name;
        // it has no time or accuracy.
        returnLocation = new Location("UNSURE");
        returnLocation.setLatitude(lat);
        returnLocation.setLongitude(lon);

        return returnLocation;
    }

}
