/*
 * Test helpers that put the app in a state where it can record tracks, make a map row, and push
 * made-up GPS fixes through Robolectric's location manager into TrackService. startApp must run
 * first: it clears the cached statistics singleton, gets past the introduction, grants location
 * permission, turns GPS on and selects metric units. fix builds Locations due north of a fixed
 * start. feed hands them to the shadow location manager one at a time, moving the main looper
 * clock between them. record joins these steps and reads the resulting line back from the map's
 * default layer, while openRecordTrack and click drive the same recording through the map screen's
 * UI instead.
 */
package com.Allabex.Tracking;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.Allabex.Folders.FolderItem;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.R;
import com.Allabex.Tools.Tracks.TrackService;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.Utilities.UnitsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** GPS fixes for the tracking tests, fed through Robolectric's location manager. */
final class TrackFixes {
    /**
     * Start point of every fix; fix() moves only the latitude, so all distances between fixes run
     * due north and equal the difference of their north offsets.
     */
    static final double LAT = 50.002;
    static final double LON = 10.01;
    /** Metres per degree of latitude on ShadowBinaryGeometry's sphere. */
    static final double M_PER_DEG = Math.PI * 6371008.8 / 180;
    /**
     * Base wall-clock time in milliseconds; each fix's time is T0 plus its offset in whole
     * seconds.
     */
    static final long T0 = 1_700_000_000_000L;

    private TrackFixes() {
    }

    /** Starts the app past its introduction, with location permission and GPS on. */
    static void startApp() {
        // Cleared first so the application started here builds its own statistics cache, instead
        // of keeping one bound to an earlier test's application.
        resetStatistics();
        Application app = RuntimeEnvironment.getApplication();
        // The cast holds only if the launch lands on the introduction screen; if the app opens
        // anywhere else, this fails with a ClassCastException.
        IntroductionActivity intro = (IntroductionActivity) Start.launch(null);
        intro.onIntroDoneClicked(null);
        // Both fine and coarse location are granted, so a check for either permission passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // fix() tags every Location with GPS_PROVIDER, and this enables that provider for the
        // simulated fixes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit() writes the setting before returning, so later screens read metric units;
        // TrackStatsTest's "0.15 km" depends on this.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(UnitsUtils.USE_METRIC_UNITS_KEY, true).commit();
    }

    /** A map row to record onto (no map file: tracking needs only the row and its layer). */
    static Map map() {
        Map map = new Map();
        map.title = "Track test map";
        // Callers use the Map that create returns, whose mapId later lookups such as
        // Map.getMapById rely on.
        return DatabaseHelper.create(map);
    }

    /**
     * Opens the map as the map list does, shows the location on it, and opens Tools -> Record GPS
     * tracks. The service binds as on a device: its binder is handed to the panel's bindService.
     */
    static ViewMapActivity openRecordTrack(Map map, TrackService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers this service's own binder for the TrackService component, so the panel's
        // bindService connects to the same instance the test holds and inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackService.class), service.onBind(null));
        Intent intent = new Intent(app, ViewMapActivity.class);
        intent.putExtra("MAP_ID", map.mapId);
        ViewMapActivity activity = Robolectric.buildActivity(ViewMapActivity.class, intent).setup().get();
        Start.settle();
        activity.findViewById(R.id.gpsViewModeButton).performClick();
        activity.showPopup(activity.findViewById(R.id.toolsButton));
        PopupMenu tools = ShadowPopupMenu.getLatestPopupMenu();
        // Item 190 is found by id; the title check below makes the test fail here if that id stops
        // being the record item, instead of clicking some other tool.
        MenuItem record = tools.getMenu().findItem(190);
        assertEquals(activity.getString(R.string.record_gps_tracks), record.getTitle().toString());
        // Invokes the popup's click listener directly, as tapping the item would.
        shadowOf(tools).getOnMenuItemClickListener().onMenuItemClick(record);
        Start.settle();
        return activity;
    }

    static void click(ViewMapActivity activity, int buttonId) {
        // Only works once openRecordTrack has shown the tracking panel; before that the fragment
        // or its view is missing and this throws.
        activity.mBottomPanel.getTrackingFragment().getView().findViewById(buttonId).performClick();
        Start.settle();
    }

    /** Records the fixes onto the map through the track service and returns the stopped track. */
    static MapFeatureGeometry record(Map map, Location... fixes) {
        // Created but never bound, so record() drives tracking without any UI.
        TrackService service = Robolectric.buildService(TrackService.class).create().get();
        // Tracking starts before the fixes are fed, so every fix lands in the track; stopping
        // afterwards ends the track before it is read back.
        service.startTrackForMap(map);
        feed(fixes);
        service.stopTracking();
        // get(0) throws if recording left no line geometry in the map's default layer.
        return Map.getMapById(map.mapId).getDefaultLayer()
                .getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemLine).get(0);
    }

    /** A fix {@code north} metres north of the start, {@code seconds} after T0. */
    static Location fix(double north, int seconds, float accuracy, double altitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // For example, fix(60, 30, 5, 440) gets latitude 50.002 + 60 / 111195 ≈ 50.00254.
        l.setLatitude(LAT + north / M_PER_DEG);
        l.setLongitude(LON);
        l.setAltitude(altitude);
        l.setAccuracy(accuracy);
        // The 1000L makes the product long, so even large second counts cannot overflow int.
        l.setTime(T0 + seconds * 1000L);
        return l;
    }

    static void feed(Location... fixes) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (Location l : fixes) {
            // The location manager keeps to the updater's minimum interval on the system clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Stamps the fix with the clock just advanced by 2 s, so fixes are 2 s apart in
            // elapsed time even though getTime() spaces them by their own second offsets.
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            // Runs the work the delivered fix queued on the main looper, so each fix is fully
            // handled before the next one arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The statistics cache is a static singleton bound to the first application's context. */
    static void resetStatistics() {
        try {
            // Reaches the private static field by name; if it is renamed, this ends in an
            // IllegalStateException.
            Field f = TrackStatisticsManager.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
