package com.Allabex.MapView;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.DelayedEventHandler;
import com.Allabex.AllabexMaps;
import com.Allabex.GPS.AndroidLocationUpdater;
import com.Allabex.GPS.LocationUpdater;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.Utilities.CompassSensorEventListener;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.Size;
import com.android.gallery3d.ui.GLCanvas;
import com.android.gallery3d.ui.GLView;
import com.android.gallery3d.ui.PositionController;

import java.util.ArrayList;

/**
 * Controls GPS and compass display logic for ViewMapActivity.
 */
public class ViewModeController
{
    /**
     * Written by the sensor listener and read while rendering, hence volatile.
     */
    private volatile float compassHeading = 0.0f;
    private boolean declinationComputed = false;

    /**
     * When true map position is locked against the current location.
     */
    volatile boolean followMode = false;

    /**
     * When true map orientation is locked to the current heading.
     */
    volatile boolean compassMode = false;

    /*
     * If follow mode is selected when the current location is off map then a
     * warning is displayed. Updates received after the warning must be ignored
     * till a "valid" location appears.
     */
    private boolean notOnMapWarningPending = false;

    /*
     * A location marker is only shown as fresh if the fix is not older than
     * sStaleFixTimeoutMS milliseconds.
     */
    private static final long sStaleFixTimeoutMS = 1000 * 60 * 5;
    private volatile boolean locationFresh = false;

    // Accuracy in pixels at the current pan/zoom.
    private volatile float locationAccuracy = 0.0f;

    private Location location ;
    private MapPoint currentPoint = null ;

    private boolean destroyed = false ;
    private boolean locationProvidedExternally = false ;

    private DelayedEventHandler analyticsHandler = null ;

    // Layer of the current location.
    class CurrentLocationView extends GLView {
        private int indicatorColor = 0xFF009DF1;

        private OffsetBitmapTexture arrowTexture;
        private OffsetBitmapTexture circleTexture;
        private OffsetBitmapTexture dimArrowTexture;
        private OffsetBitmapTexture dimCircleTexture;
        private OffsetBitmapTexture baseTexture;

        CurrentLocationView() {
            AllabexMaps allabexMaps = AllabexMaps.getCurrentInstance();
            // With no app instance the constructor returns with only the default color set.
            if (allabexMaps == null)
                return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(allabexMaps);
            // The preference holds a color string; Color.parseColor throws
            // IllegalArgumentException if it cannot be parsed.
            String indicatorColorString = prefs.getString("CURRENT_LOCATION_INDICATOR_COLOR", GraphicsUtils.resourceToColorString(R.color.Blue));
            indicatorColor = Color.parseColor(indicatorColorString);

            Drawable arrowDrawable = ContextCompat.getDrawable(allabexMaps,R.drawable.circle_arrow_white);
            Bitmap arrowBitmap = GraphicsUtils.drawableToBitmap(arrowDrawable);
            arrowBitmap = GraphicsUtils.colorBitmap(arrowBitmap, indicatorColor);
            arrowTexture = new OffsetBitmapTexture(arrowBitmap, arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);

            Drawable circleDrawable = ContextCompat.getDrawable(allabexMaps,R.drawable.circle_white);
            Bitmap circleBitmap = GraphicsUtils.drawableToBitmap(circleDrawable);
            circleBitmap = GraphicsUtils.colorBitmap(circleBitmap, indicatorColor);
            circleTexture = new OffsetBitmapTexture(circleBitmap, circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2);

            // Create a dim marker to indicate that the current GPS location is old (older than 5 minutes).
            int dimColor = ContextCompat.getColor(allabexMaps,R.color.DarkGrey);
            // Converted again from the drawable rather than recoloring arrowBitmap, which already
            // carries indicatorColor.
            arrowBitmap = GraphicsUtils.colorBitmap(GraphicsUtils.drawableToBitmap(arrowDrawable), dimColor);
            dimArrowTexture = new OffsetBitmapTexture(arrowBitmap, arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
            circleBitmap = GraphicsUtils.colorBitmap(GraphicsUtils.drawableToBitmap(circleDrawable), dimColor);
            dimCircleTexture = new OffsetBitmapTexture(circleBitmap, circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2);

            Drawable base = ContextCompat.getDrawable(allabexMaps,R.drawable.base_circle_white);
            // The base drawable must be a BitmapDrawable, or this cast throws ClassCastException.
            Bitmap baseAsBitmap = ((BitmapDrawable) base).getBitmap();
            baseTexture = new OffsetBitmapTexture(baseAsBitmap, baseAsBitmap.getWidth() / 2, baseAsBitmap.getHeight() / 2);
        }

        @Override public final void render(GLCanvas canvas) {
            super.render(canvas);

            MapPoint loc = getCurrentPoint();
            if (loc == null) {
                return;
            }

            PositionController pc = activity.getMapView().getPositionController();

            float[] screenPoint = new float[2];
            // Nothing is drawn when pc.mapToView reports false for this point.
            if (!pc.mapToView(loc, screenPoint)) {
                return;
            }

            // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel:
            // 10.5 becomes 11, 10.4 becomes 10.
            int mapViewX = (int) (screenPoint[0] + 0.5f);
            int mapViewY = (int) (screenPoint[1] + 0.5f);

            float accuracy = locationAccuracy;
            // An accuracy of 0 means none is known; setCurrentPoint(null) and a missing location
            // both leave it at 0, so no circle is drawn.
            if (accuracy > 0) {

                // compensate for any scale changes
                float scale = pc.getScale();
                accuracy *= scale;

                // We have an accuracy value, draw it.

                final int color = locationFresh ? indicatorColor : 0xFFAAAAAA;

                canvas.drawCircle(mapViewX, mapViewY,
                        accuracy,
                        color,
                        dotRadius);
            }
            // Draw the base image first, then the arrow image on top of it.

            baseTexture.draw(canvas, mapViewX, mapViewY);

            // If a compass is not available we show a plain circle instead of an arrow.
            if (compassAvailable) {

                OffsetBitmapTexture texture = locationFresh ? arrowTexture : dimArrowTexture;

                // Outside compass mode the arrow is rotated by the heading, the map angle and the north offset.
                if (!compassMode) {
                    canvas.save(2);
                    canvas.translate((float) mapViewX, (float) mapViewY);
                    canvas.rotate(pc.current.angle + compassHeading - northOffset);
                    texture.draw(canvas, 0, 0);
                    canvas.translate((float) -mapViewX, (float) -mapViewY);
                    canvas.restore();
                } else {
                    texture.draw(canvas, mapViewX, mapViewY);
                }
            } else {
                OffsetBitmapTexture texture = locationFresh ? circleTexture : dimCircleTexture;

                texture.draw(canvas, mapViewX, mapViewY);
            }
        }
    }

    // Reference to the activity that owns this view mode controller.
    final ViewMapActivity activity;

    // The action bar title for this map. If we are in compass mode, we change the text of the action bar, and then,
    // when we get out of compass mode, we need to restore it to the map title.
    private final String actionBarTitle;

    // The button at the bottom of the screen that presents compass and gps state, as well as allowing state to be
    // toggled.
    private final ImageButton gpsViewModeButton;

    // Georeferencing for the current map.
    final Georeferencing georeferencing;

    // Offset in degrees of north at the centre of the map.
    private final float northOffset;

    // Layer containing the current location.
    final CurrentLocationView currentLocationView;

    LocationUpdater locationUpdater = null;

    // The actual compass button.
    ImageButton compassButton;


    // The sensor manager for the application.
    private SensorManager sensorManager;
    // If set, then we can use a compass.
    private volatile boolean compassAvailable = false;

    final CompassSensorEventListener compassListener = new CompassSensorEventListener(){
        @Override
        public void onSensorChanged(final SensorEvent event)
        {
            super.onSensorChanged(event);
            // The azimuth is corrected for the current display rotation and kept within 0..360.
            final float rawCompassHeading = heading;
            compassHeading = PositionController.normalizeAngle(rawCompassHeading + displayRotation);

            // A negative heading is wrapped into 0..360, so -30 becomes 330.
            compassHeading = (compassHeading >= 0) ? compassHeading : (360 + compassHeading);

            refreshOrientation(false);

            if (activity != null && !activity.isFinishing())
                activity.mBottomPanel.onCompassSensorChanged(compassHeading);
        }
    };

    // The current rotation of the device. This rotates in increments of 90 degrees.
    private float displayRotation = 0;

    /**
     * The configuration receiver determines whether or not the kind of rotation
     * the device is undergoing has changed to allow us to dynamically correct
     * the rotation of the compass.
     */
    private final BroadcastReceiver configurationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent == null)
            {
                return;
            }
            final String action = intent.getAction();

            // Only configuration changes trigger a rotation update; other actions are ignored.
            if (action != null && action.equalsIgnoreCase(Intent.ACTION_CONFIGURATION_CHANGED))
            {
                updateDisplayRotation();
            }
        }
    };
    private boolean sensorsRegistered = false;

    /**
     * Orientation refreshes are rate limited to avoid redrawing the display
     * for changes too small to matter.
     */
    private static final double MIN_REFRESHRATE_MS = 1000.0 / 6.0;
    private long lastRefreshTime = 0L;

    // Receives snap to point cancellation broadcasts.
    private final BroadcastReceiver snapReceiver;

    /**
     * Each tap moves one step along the cycle none, follow, compass, none.
     */
    private void onViewModeClicked(View view)
    {
        // When the view mode button is clicked, we advance the map view mode to the next state.

        // If we are in compass mode, then turn off both compass and follow mode.
        if (compassMode)
        {
            // Compass mode is cleared inside resetToDefault() before follow mode is turned off, so
            // the icon ends at the "none" state.
            resetToDefault();
            setFollowMode(false, true);

            // If we are in follow mode only, then tap should go to compass mode.
        }
        else if (followMode)
        {
            setCompassMode(true);

            // Otherwise turn on follow mode.
        }
        else
        {
            resetToDefault();
            // compassMode is already false on this branch, so resetToDefault() here only resets
            // the map angle and hides the compass button before follow mode starts.
            setFollowMode(true, true);
        }
    }

    // Constructor for ViewModeController.
    ViewModeController(ViewMapActivity parent)
    {
        activity = parent;
        // The title is read once here so it can be restored after compass mode has replaced it
        // with heading text.
        actionBarTitle = activity.getSupportActionBar().getTitle().toString();

        // Listen for snap to point cancellation.
        snapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent callIntent)
            {
                // Snap to point was cancelled: leave follow and compass modes.
                if (callIntent.getAction().equals("SNAP_TO_POINT_CANCELLED"))
                {
                    setFollowMode(false, true);
                    setCompassMode(false);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SNAP_TO_POINT_CANCELLED");
        // Registered against the application context; destroy() unregisters it from the same
        // manager.
        LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).registerReceiver(snapReceiver, intentFilter);

        // Set up the view mode button.
        gpsViewModeButton = (ImageButton) activity.findViewById(R.id.gpsViewModeButton);
        gpsViewModeButton.setOnClickListener(arg0 -> onViewModeClicked(arg0));


        // compassButton is still null here, so the button starts with visibility GONE.
        setCompassButton((ImageButton) activity.findViewById(R.id.Compass)) ;
        compassButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        Map geoMap = activity.getMap();
        MapGeometry.MapGeometryItem geom = MapGeometry.getInstance().getGeometryForMap(geoMap);
        // georeferencing is null when the map has no geometry; updateLocationState() then returns
        // early and follow mode only shows a toast.
        georeferencing = (geom != null) ? geom.getGeoreferencing() : null;

        if (georeferencing != null)
        {
            Size size = geoMap.sizeInPixels();
            // Integer division picks the centre pixel: a 1001 x 800 map gives (500, 400).
            MapPoint origin = new MapPoint(size.getWidth() / 2, size.getHeight() / 2);
            northOffset = (float) georeferencing.northOffsetInDegrees(origin);
        }
        else
        {
            // Since we don't have a georeferencing object, there is no way to find where north is, assume north is up.
            northOffset = 0;
        }

        currentLocationView = new CurrentLocationView();

        sensorManager = (SensorManager) activity.
                getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null)
        {
            accelerometer = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magneticSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // A compass needs both sensors; when sensorManager is null both stay null and
        // compassAvailable is false.
        compassAvailable = !((accelerometer == null) || (magneticSensor == null));
        activity.mBottomPanel.canDetectOrientation(compassAvailable);

        // Both are started again by resume(); the updater is reused and registerSensors() is
        // guarded, so repeated calls do not duplicate listeners.
        startLocationTracking();
        registerSensors();
    }

    // The accelerometer...
    private Sensor accelerometer;

    // The compass...
    private Sensor magneticSensor;


    /**
     * currentPoint is only read and written through these two synchronized methods. Clearing the
     * point also zeroes the accuracy.
     */
    private synchronized void setCurrentPoint(final MapPoint point)
    {
        currentPoint = point;
        if (currentPoint == null) {
            locationAccuracy = 0;
        }
    }

    public Location getCurrentLocation()
    {
        return location;
    }

    private synchronized MapPoint getCurrentPoint()
    {
        return currentPoint;
    }



    // Pause the GPS and compass updates.
    public void pause()
    {
        stopLocationTracking();

        if (activity.collectionInsetGrid != null)
        {
            activity.collectionInsetGrid.stopLocationUpdates();
        }

        unregisterSensors();
        if (analyticsHandler != null)
            analyticsHandler.cancel();
    }

    // Resume the GPS and compass updates.
    public void resume()
    {
        startLocationTracking();

        if (activity.collectionInsetGrid != null)
        {
            activity.collectionInsetGrid.startLocationUpdates();
        }

        updateDisplayRotation();
        registerSensors();

        // Make sure that the start up view mode matches the current state.
        updateViewMode();
    }

    // Destroy the ViewModeController, releasing its listeners and receivers.
    public void destroy()
    {
        // destroyed is set first so later location callbacks and registerSensors() calls become
        // no-ops.
        destroyed = true;

        compassButton.setVisibility(View.GONE);

        stopLocationTracking();
        unregisterSensors();
        LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).unregisterReceiver(snapReceiver);
        if (analyticsHandler != null) analyticsHandler.cancel() ;
    }

    final void attachToLayer(GLView layer)
    {
        layer.addComponent(currentLocationView);
    }

    // Turn follow mode on or off.
    final void setFollowMode(boolean mode, boolean checkLocation)
    {
        // If we have not actually changed state, only refresh the view.
        if (followMode == mode)
        {
            updateViewMode();
            currentLocationView.invalidate();
            return;
        }


        // Turn on or off following of the location.
        if (mode)
        {
            // We are turning follow mode on, make sure that GPS is on.
            if (georeferencing == null)
            {
                Toast.makeText(activity, R.string.could_not_display_gps_location_file_not_georeferenced_, Toast.LENGTH_SHORT).show();
            }
            else if (!startLocationTracking())
            {
                // Warn if the GPS can't be turned on.
                Toast.makeText(activity, R.string.no_location_services_available_try_enabling_gps_or_network_, Toast.LENGTH_LONG).show();
            }
        }

        // If we are turning on follow mode, and the location is off of the map, we need to alert the user.
        notOnMapWarningPending = checkLocation && mode;

        // Set follow mode to the input state.
        followMode = mode;
        scheduleAnalyticsReport();
        updateViewMode();
        currentLocationView.invalidate();
    }

    // Turn following of compass moves on or off.
    final void setCompassMode(boolean mode)
    {
        // If we have not actually changed state, only refresh the view.
        if (compassMode == mode)
        {
            updateViewMode();
            currentLocationView.invalidate();
            return;
        }


        // compassMode is set before the checks and reverted when no compass exists, so analytics
        // and updateViewMode() below still run in that case.
        compassMode = mode;
        // set compass mode property
        if (compassMode)
        {
            // Compass mode needs a compass.
            if (!compassAvailable)
            {
                Toast.makeText(activity, R.string.no_compass, Toast.LENGTH_SHORT).show();
                compassMode = false;

            }
            else
            {
                final PositionController pc = activity.getMapView().getPositionController();

                // We will rotate about the center of the view, get the coordinate at that point and
                // set it as the focus point for the view mode controller.
                if (pc.hasFocusPoint == false){

                    final MapPoint center = new MapPoint();
                    MapView view = activity.getMapView();
                    pc.viewToMap(view.getWidth()/2.0f, view.getHeight()/2.0f,
                            center);

                    pc.setFocusPoint(center);
                }

                compassButton.setVisibility(View.VISIBLE);
                activity.showCalibrationDialog();
            }
        }
        else
        {
            // reset the actionbar title
            activity.getSupportActionBar().setTitle(actionBarTitle);
        }

        scheduleAnalyticsReport();
        updateViewMode();
        currentLocationView.invalidate();
    }

    private void updateViewMode()
    {

        if (followMode)
        {
            // In follow mode the location state is refreshed; otherwise the focus point is released.
            updateLocationState();
        }
        else
        {
            activity.getMapView().getPositionController().releaseFocusPoint();
        }

        // Force an orientation refresh.
        refreshOrientation(true);
        // Do not display the center crosshair if we are in compass mode.
        activity.displayCrossHair(!compassMode);
        // set icon
        if (compassMode)
        {
            gpsViewModeButton.setImageResource(R.drawable.gps_view_state_compass) ;
        }
        else if (followMode)
        {
            gpsViewModeButton.setImageResource(R.drawable.gps_view_state_follow) ;
        }
        else
        {
            gpsViewModeButton.setImageResource(R.drawable.gps_view_state_none) ;
        }
    }

    // Call this method if the location listener is elsewhere.
    public void currentLocationViewProvidedExternally(boolean state)
    {
        locationProvidedExternally = state ;
    }

    public void setLocation(Location loc)
    {
        location = loc ;
        if ( locationProvidedExternally )
        {
            // On the external path the marker is updated directly, without freshness or off-map
            // checks.
            setCurrentPoint(georeferencing.convertLocationToMapPoint(loc));
            currentLocationView.invalidate();
        }
    }

    private Location resolveLocation()
    {
        if ( !locationProvidedExternally )
        {
            // Unless a location is supplied externally, every call overwrites location with the
            // updater's last fix, or null if there is no updater.
            location = locationUpdater != null ? locationUpdater.getLastLocation() : null ;
        }

        return location ;
    }

    private void notifyLocationUpdated()
    {
        updateLocationState();

        final ViewMapActivity localActivity = activity;
        Location loc = resolveLocation() ;
        if (localActivity != null && !localActivity.isFinishing() && loc != null)
        {
            localActivity.mBottomPanel.onMapLocationUpdated(loc);
        }
    }

    private void updateLocationState()
    {
        if (destroyed || georeferencing == null)
            return;

        Location loc = resolveLocation() ;
        final MapPoint newPoint = (loc != null) ? georeferencing.convertLocationToMapPoint(loc) : null ;
        // The fix accuracy in metres is converted to map points at the fix location; it is 0 when
        // there is no location.
        locationAccuracy = (loc != null) ? (float) georeferencing.pointsFromMetresAtLocation(loc.getAccuracy(), loc) : 0.0f ;

        setCurrentPoint(newPoint);

        if (activity.collectionInsetGrid != null && activity.collectionInsetGrid.getVisibility() == View.VISIBLE) {
            activity.collectionInsetGrid.updateGPSLocation(loc);
        }

        // Check whether the fix is recent.
        long locAge = 0 ;
        // locAge is assigned only when loc is non-null, so with no location the log below reports
        // an age of 0. A fix 299999 ms old is fresh; one 300000 ms old (5 minutes) is stale.
        boolean fresh = (loc != null) && ((locAge = (System.currentTimeMillis() - loc.getTime())) < sStaleFixTimeoutMS) ;

        if (locationUpdater instanceof AndroidLocationUpdater && AndroidLocationUpdater.isGPSLoggingEnabled()) {

            // Logging only happens for an AndroidLocationUpdater with GPS logging enabled.
            Log.i("ViewModeController", "Current location age: " + Long.toString(locAge));
            if (!fresh) {
                Log.i("ViewModeController","Location age is older than: " + Long.toString(sStaleFixTimeoutMS) + " marking as stale");
            }
            else if (fresh && !locationFresh) {
                Log.i("ViewModeController","Fresh location, restoring marker");
            }
        }

        locationFresh = fresh ;

        // Calculate the declination of the magnetic north at current location.
        if (locationFresh && !declinationComputed)
        {
            // The declination is taken from the first fresh fix only and is never recomputed for
            // later locations. loc is non-null here because locationFresh implies it.
            declinationComputed = true;
            GeomagneticField gmf = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), (float) loc.getAltitude(), System.currentTimeMillis());
            compassListener.setMagneticDeclination(gmf.getDeclination());
        }
        final PositionController pc = activity.getMapView().getPositionController() ;
        if ( isPointOffMap(newPoint, pc) )
        {

            // Returning here skips clearing the point and the invalidate below, so the last point
            // set above stays in place during a map transition.
            if (followMode && activity.checkForMapCollectionChange(loc,
                    ViewMapActivity.ECollectionChangeType.eCollectionChangeNeighbour, true))
            {
                // Do not stop updating the location while in the middle of a map transition.
                return ;
            }

            // Location is off map
            setCurrentPoint(null);
            // The off-map toast shows at most once per follow-mode activation, and only for a
            // fresh fix; a stale off-map fix leaves the warning armed.
            if (locationFresh && notOnMapWarningPending)
            {
                notOnMapWarningPending = false;
                Toast.makeText(activity, R.string.not_currently_on_map_,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if ( followMode )
        {
            pc.setFocusPoint(newPoint);
        }

        currentLocationView.invalidate();
    }

    static boolean isPointOffMap(MapPoint newPoint, PositionController pc) {

        boolean nonSensical = newPoint == null;
        // null counts as off map and short-circuits before the fields are read. Bounds are
        // half-open: x must lie in [0, pc.getImageWidth()) and y in [0, pc.getImageHeight()).
        return (nonSensical || newPoint.x < 0.0 || newPoint.x >= pc.getImageWidth()
                ||  newPoint.y < 0.0 || newPoint.y >= pc.getImageHeight());
    }

    private boolean startLocationTracking()
    {
        // Check for a location provider.
        if (!activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            // Without fine location permission no updater is created and false is returned.
            return false;
        }

        // Register for location updates if we haven't yet.
        if ( locationUpdater == null )
        {
            // The updater is created once; its callback ignores the arguments and rereads the
            // location through resolveLocation().
            locationUpdater = LocationUpdater.create(LocationUpdater.Strategy.BEST_KNOWN_FIX,
                    (loc, state) -> onLocationUpdate(loc, state));
        }

        if (locationUpdater.startUpdatingLocation())
        {
            // Refreshes immediately with the last known fix instead of waiting for the first
            // callback.
            notifyLocationUpdated() ;
            return true ;
        }

        return false;
    }

    private void onLocationUpdate(Location loc, ArrayList state)
    {
        notifyLocationUpdated() ;
    }

    private void stopLocationTracking()
    {
        if (locationUpdater != null)
        {
            locationUpdater.stopUpdatingLocation() ;
        }
    }

    public boolean hasCompass()
    {
        return compassAvailable ;
    }

    private void updateDisplayRotation()
    {
        final WindowManager wm = (activity == null ? null : activity.getWindowManager());
        final Display display = (wm != null ? wm.getDefaultDisplay() : null);
        if (display == null)
        {
            return;
        }

        final int newRotation = display.getRotation();
        // An unrecognised rotation value leaves displayRotation unchanged.
        switch (newRotation)
        {
            case Surface.ROTATION_0:
                displayRotation = 0;
                break;
            case Surface.ROTATION_90:
                displayRotation = 90;
                break;
            case Surface.ROTATION_180:
                displayRotation = 180;
                break;
            case Surface.ROTATION_270:
                displayRotation = 270;
                break;
        }

        // Make sure to invalidate the current location view, in case the icon flipped as well.
        currentLocationView.invalidate();
    }

    private void registerSensors()
    {
        // The flag keeps the listeners and configurationReceiver from being registered twice
        // across resume() calls.
        if (destroyed || !compassAvailable || sensorsRegistered)
        {
            return;
        }

        // Register for compass updates.
        sensorManager.registerListener(compassListener, accelerometer,
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(compassListener, magneticSensor,
                SensorManager.SENSOR_DELAY_UI);

        // Listen for rotation events (for when the rotation of the device
        // changes to another "natural" rotation, like 0, 90, 180 and 270
        // degrees, but not user initiated rotations in between).
        activity.registerReceiver(
                configurationReceiver,
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        sensorsRegistered = true;
    }

    private void unregisterSensors()
    {
        // If there are no registered sensors, do nothing.
        if (!sensorsRegistered)
        {
            return;
        }

        // Unregister for rotation events.
        activity.unregisterReceiver(configurationReceiver);

        // Unregister for sensor events.
        sensorManager.unregisterListener(compassListener);

        sensorsRegistered = false;
    }

    private void resetToDefault()
    {
        // Compass mode is cleared first so the forced refreshOrientation() below does not rotate
        // the map by heading again.
        setCompassMode(false);

        final PositionController pc = activity.mapView.getPositionController();
        // Reset the map angle.
        pc.setRotation(0.0f, false);

        activity.mapView.invalidate();

        compassButton.setRotation(0);
        compassButton.setVisibility(View.GONE);

        refreshOrientation(true);
        currentLocationView.invalidate();

    }

    /**
     * Refreshes the view of the current orientation, given the current compass
     * bearing and the angle of the map.
     *
     * @param immediately
     *            when true updates are forced, when false an update
     *            rate limit is applied.
     */
    final void refreshOrientation(final boolean immediately)
    {
        final long cTime = System.currentTimeMillis();
        // MIN_REFRESHRATE_MS is 1000/6, about 166.7 ms, so unforced refreshes run at most about
        // six times a second.
        final long timeDiff = (cTime - lastRefreshTime);

        if (immediately || timeDiff > MIN_REFRESHRATE_MS)
        {
            lastRefreshTime = cTime;

            /*
             * If compass mode is enabled, then rotate the view to match the
             * compass bearing.
             */
                if (compassMode)
                {
                    // Change the title of the action bar, based on heading.
                    final String headingString = Georeferencing.headingToString(activity, compassHeading);
                    activity.getSupportActionBar().setTitle(headingString);

                    // Rotate the map, the compass view is updated from the current angle.
                    activity.mapView.getPositionController().setRotation(northOffset - compassHeading, false);

                    // redraw after map update
                    activity.mapView.invalidate();
                }

            final float angle = activity.mapView.getPositionController()
                    .current.angle;
            // Outside compass mode at angle 0 the button rotation is left as is; resetToDefault()
            // sets it to 0 itself.
            if (compassMode || angle != 0)
            {
                /*
                 * Spin the compass arrow to point to north. Compensate for the
                 * map's current angle.
                 */
                compassButton.setRotation(angle-northOffset );
            }

            currentLocationView.invalidate();
        }
    }

    //------------------------------------------------------------------------
    // The map was rotated by hand: the compass button is shown, and a tap on it turns north back up.
    final void setViewRotated(boolean rotated)
    {
        compassButton.setVisibility(rotated ? View.VISIBLE : View.GONE);
        refreshOrientation(true);
    }

    final void setCompassButton(ImageButton button)
    {
        // The new button inherits the old button's visibility, and the old button is hidden.
        int visibility = View.GONE ;
        if ( compassButton != null )
        {
            visibility = compassButton.getVisibility() ;
            compassButton.setVisibility(View.GONE);
        }
        compassButton = button ;
        compassButton.setVisibility(visibility);
        compassButton.setOnClickListener(arg0 -> onCompassButtonClicked(arg0));
    }
    //------------------------------------------------------------------------
    private void onCompassButtonClicked(View view)
    {
        resetToDefault();
    }

    private void scheduleAnalyticsReport()
    {
        // reportAnalytics() reads followMode and compassMode when it runs, not when it is
        // scheduled; the handler is created once and reused.
        long delay = 3000 ;
        if ( analyticsHandler == null )
        {
            analyticsHandler = new DelayedEventHandler(delay, () -> reportAnalytics()) ;
        }
        analyticsHandler.report();
    }

    private void reportAnalytics()
    {
         AnalyticEvents.Companion.reportMapViewChanged(followMode, compassMode);
    }

    /**
     * The radius is rounded down to whole pixels: density 3.0 gives 4.5, floored to 4; density 2.0
     * gives 3.
     */
    private static final float dotRadius = (float) Math.floor(GraphicsUtils.SCREEN_DENSITY * 1.5f);
}
