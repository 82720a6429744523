/*
 * Runs geofences end to end under Robolectric: creating one from the map's tool menu, starting
 * GeofencingService, feeding GPS fixes and reading the alerts it posts as notification text.
 * Geofences are made on a placemark, a line and an area. They are made either through
 * AddGeofenceActivity, SelectFeatureActivity's result and EditGeofenceActivity, or directly
 * through Geofence.Companion.createNewGeofence. Fixes are injected on the LocationManager held in
 * the service's locationUpdater field, once the service has been started with
 * Gps.runStartedServices. The @After method stops the service, cancels its dismiss timer and
 * clears the current map and the last fix, so no alert state passes to the next test.
 */
package com.Allabex.Geofencing;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.SegmentType;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.Features.SelectFeatureUI.SelectFeatureActivity;
import com.Allabex.Features.SelectFeatureUI.SelectFeatureResults;
import com.Allabex.Folders.FolderItem;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Navigation.Gps;
import com.Allabex.R;
import com.Allabex.Tools.MapTools;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.UUID;

import kotlin.Pair;
import standin.ShadowBinaryGeometry;
import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceAlertsTest {
    /**
     * Base time in milliseconds for the injected fixes; every later fix adds 10 000 so each is
     * newer than the one before.
     */
    private static final long T0 = 1_700_000_000_000L;

    @After
    public void stopGeofencing() throws Exception {
        // Stopping is followed by Gps.runStartedServices, as starting is, so the stop is carried
        // out before Gps is reset.
        if (GeofencingService.Companion.isRunning()) {
            GeofencingService.Companion.stopGeofencing();
            Gps.runStartedServices();
        }
        // A dismiss timer left running could fire after the test has ended, so it is cancelled
        // here.
        if (GeofencingService.Companion.getDismissTimer() != null) {
            GeofencingService.Companion.getDismissTimer().cancel();
        }
        GeofencingService.Companion.setCurrentMap(null);
        Gps.forgetLastFix(GeofencingService.class, "locationUpdater");
        Gps.reset();
    }

    @Test
    public void aGeofenceAddedOnAPlacemarkAlertsOnceOnEnteringAndOnceOnLeaving() throws Exception {
        ViewMapActivity mapActivity = openTestMap();
        Placemark camp = placemark(mapActivity.getMap(), 50.005, 10.01);
        // The chosen tool starts the geofence list, whose intent is taken from the map activity
        // and built here.
        pickTool(mapActivity, 510);
        Intent listIntent = shadowOf(mapActivity).getNextStartedActivity();
        GeofenceListActivity list = Robolectric.buildActivity(GeofenceListActivity.class, listIntent).setup().get();

        // Add: a geofence on the placemark, 100 units of the user's distance unit around it.
        shadowOf(list).clickMenuItem(R.id.add_geofence);
        AddGeofenceActivity add = Robolectric.buildActivity(AddGeofenceActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.placemarkGeofenceLayout).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(SelectFeatureActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is not run; its result is built by picked, as if the user had chosen the camp
        // placemark.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, picked(camp));
        EditGeofenceActivity edit = Robolectric.buildActivity(EditGeofenceActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.geofence_title_edit)).setText("Camp");
        ((EditText) edit.findViewById(R.id.geofence_radius_edit)).setText("100");
        // Going back from the edit screen saves the title and radius; the radius is entered in the
        // default distance unit.
        edit.onBackPressed();
        // The expected radius in metres, converted the same way, so the check holds whatever the
        // default unit is.
        double radius = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE).convertToMeters(100);
        Geofence geofence = Geofence.Companion.findGeofenceForFeature(camp);
        assertEquals("Camp", geofence.getName());
        assertEquals(radius, geofence.getPerimeterDistanceMeters(), 1e-6);

        // Leaving the list starts monitoring, as a foreground service.
        list.onBackPressed();
        // Closing the list starts the service, which only runs once Gps.runStartedServices is
        // called.
        Gps.runStartedServices();
        assertTrue(GeofencingService.Companion.isRunning());
        GeofencingService service = Gps.service(GeofencingService.class);
        assertEquals(list.getString(R.string.geofence_notification_content), text(shadowOf(service).getLastForegroundNotification()));

        LocationManager gps = Gps.managerOf(GeofencingService.class, "locationUpdater");
        // Longitude offsets along the placemark's parallel: a distance d in metres east is d /
        // (6371008.8 · cos latitude) radians, with 6371008.8 the mean Earth radius in metres. If
        // the radius were 100 m, inside lies 50 m east (about 0.0007°) and outside 200 m east
        // (about 0.0028°) of the placemark.
        double inside = 10.01 + Math.toDegrees(0.5 * radius / (6371008.8 * Math.cos(Math.toRadians(50.005))));
        double outside = 10.01 + Math.toDegrees(2 * radius / (6371008.8 * Math.cos(Math.toRadians(50.005))));
        Gps.fix(gps, 50.005, outside, -1, T0);
        // A first fix outside must not raise a leaving alert; the notification still shows the
        // monitoring text.
        assertEquals(list.getString(R.string.geofence_notification_content), text(notification(service)));
        Gps.fix(gps, 50.005, inside, -1, T0 + 10_000);
        assertTrue(text(notification(service)).startsWith(list.getString(R.string.entering_geofence, "Camp", "")));

        // Staying inside raises no new alert.
        Gps.fix(gps, 50.005, 10.01, -1, T0 + 20_000);
        // Checks that no service was started by the fix inside.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        Gps.fix(gps, 50.005, outside, -1, T0 + 30_000);
        // Leaving again after entering raises the leaving alert with the geofence's name.
        assertTrue(text(notification(service)).startsWith(list.getString(R.string.leaving_geofence, "Camp", "")));
    }

    @Test
    public void aLineGeofenceAlertsWithinItsRadiusOfTheLine() throws Exception {
        ViewMapActivity mapActivity = openTestMap();
        // A line along 50.004 N from 10.005 to 10.015 E, 30 m around it; the fix comes in beside
        // its middle, 22 m from it and far from both ends.
        MapFeatureGeometry line = feature(mapActivity.getMap(), false, 50.004, 10.005, 50.004, 10.015);
        // The outside fix at 50.006 N is 0.002° of latitude, about 222 m, north of the line, well
        // beyond its 30 m.
        assertAlertsOnEntering(line, FolderItem.EFolderItemType.eFolderItemLine, 30.0, 50.006, 10.01, 50.0042, 10.01);
    }

    @Test
    public void anAreaGeofenceAlertsInsideTheArea() throws Exception {
        ViewMapActivity mapActivity = openTestMap();
        // A square from 50.003 to 50.007 N and 10.005 to 10.015 E, 10 m around it; the fix comes in
        // at its centre, over 200 m from every edge.
        MapFeatureGeometry area = feature(mapActivity.getMap(), true, 50.003, 10.005, 50.007, 10.015);
        // The outside fix at 50.009 N is 0.002° of latitude, about 222 m, north of the square's
        // northern edge, far beyond its 10 m.
        assertAlertsOnEntering(area, FolderItem.EFolderItemType.eFolderItemPolygon, 10.0, 50.009, 10.01, 50.005, 10.01);
    }

    /**
     * Creates an entering-only geofence of the given radius on the feature, starts monitoring and
     * checks that a fix outside leaves the monitoring text and a fix inside raises the entering
     * alert named Fence.
     */
    private static void assertAlertsOnEntering(MapFeatureGeometry feature, FolderItem.EFolderItemType type, double radius,
                                               double outLat, double outLon, double inLat, double inLon) throws Exception {
        // Created directly in the database, not through the screens, so the licence limit on
        // screen-made geofences plays no part.
        Geofence.Companion.createNewGeofence("Fence", java.util.EnumSet.of(Geofence.EApproachType.EEnteringGeofence), radius,
                feature.geometryFeatureId, type, Geofence.ERunContext.EMapSpecific);
        GeofencingService.Companion.startGeofencing();
        Gps.runStartedServices();
        GeofencingService service = Gps.service(GeofencingService.class);
        String monitoring = service.getString(R.string.geofence_notification_content);
        LocationManager gps = Gps.managerOf(GeofencingService.class, "locationUpdater");

        Gps.fix(gps, outLat, outLon, -1, T0);
        // Before any alert the only notification is the foreground one with the monitoring text.
        assertEquals(monitoring, text(shadowOf(service).getLastForegroundNotification()));
        Gps.fix(gps, inLat, inLon, -1, T0 + 10_000);
        assertTrue(text(notification(service)).startsWith(service.getString(R.string.entering_geofence, "Fence", "")));
    }

    /** A line, or with fill an area (the box of the two corners), in the map's active layer. */
    private static MapFeatureGeometry feature(Map map, boolean area, double lat1, double lon1, double lat2, double lon2) {
        // Vertices take longitude first and latitude second. A line has the two given points; an
        // area takes the four corners in turn: (lon1, lat1), (lon2, lat1), (lon2, lat2), (lon1,
        // lat2).
        ArrayList<Vertex> vertices = new ArrayList<>();
        vertices.add(new Vertex(lon1, lat1, 0f, false));
        if (area) {
            vertices.add(new Vertex(lon2, lat1, 0f, false));
        }
        vertices.add(new Vertex(lon2, lat2, 0f, false));
        if (area) {
            vertices.add(new Vertex(lon1, lat2, 0f, false));
        }
        ArrayList<VertexPath> paths = new ArrayList<>();
        paths.add(new VertexPath(vertices));
        // The same flag picks the encoded path type and the feature's geometry type, so a filled
        // area is a polygon and anything else a line component.
        byte[] geometry = ShadowBinaryGeometry.encodePaths(area ? ShadowBinaryGeometry.POLYGON : ShadowBinaryGeometry.LINE, paths);
        Color red = new Color(255, 0, 0, 255);
        Feature feature = new Feature(null, "", "", new java.util.Date(), new ArrayList<>(), new ArrayList<>(), null, 2f, red, red,
                area, geometry, SegmentType.PATH, 0f, area ? GeometryType.POLYGON : GeometryType.LINE_COMPONENT);
        // The feature is stored in the map's active layer, the same layer the placemarks in these
        // tests use.
        return MapFeatureGeometry.createFromFeature(feature, PlacemarkFolder.getOrCreateActiveLayerForMap(map));
    }

    @Test
    public void theLicenceLimitRefusesASecondFeatureGeofence() throws Exception {
        ViewMapActivity mapActivity = openTestMap();
        Map map = mapActivity.getMap();
        Placemark first = placemark(map, 50.005, 10.01);
        // One feature geofence already exists, so choosing a line for a second must hit the free
        // limit.
        Geofence.Companion.createNewGeofence("First", java.util.EnumSet.of(Geofence.EApproachType.EEnteringGeofence), 50.0,
                first.geometryFeatureId, FolderItem.EFolderItemType.eFolderItemPlacemark, Geofence.ERunContext.EMapSpecific);
        Intent intent = new Intent(mapActivity, AddGeofenceActivity.class);
        intent.putExtra("MAP_ID", map.mapId);
        AddGeofenceActivity add = Robolectric.buildActivity(AddGeofenceActivity.class, intent).setup().get();

        add.findViewById(R.id.lineGeofenceLayout).performClick();

        // No picker is started; the limit dialog is shown instead, its message formatted with the
        // free geofence count.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals(String.format(add.getString(R.string.geofences_limit_message), standin.ShadowLicensing.FREE_FEATURE_GEOFENCES),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Creates a placemark at the given coordinates in the map's active layer.
     */
    static Placemark placemark(Map map, double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return Placemark.create(new Placemark(), PlacemarkFolder.getOrCreateActiveLayerForMap(map), location);
    }

    /** What the feature picker returns for the chosen placemark. */
    private static Intent picked(Placemark placemark) {
        // One pair of the placemark's feature id and the placemark item type, under the extra key
        // SELECTED_ITEMS_LIST.
        ArrayList<Pair<UUID, FolderItem.EFolderItemType>> items = new ArrayList<>();
        items.add(new Pair<>(placemark.geometryFeatureId, FolderItem.EFolderItemType.eFolderItemPlacemark));
        return new Intent().putExtra("SELECTED_ITEMS_LIST", new SelectFeatureResults(items));
    }

    private static android.app.NotificationManager notificationManager() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the notification currently posted under the service's id. After an alert it holds the
     * updated text, whereas getLastForegroundNotification keeps the one the service was started
     * with.
     */
    private static Notification notification(GeofencingService service) {
        return shadowOf(notificationManager()).getNotification(GeofencingService.GEOFENCING_SERVICE_ID);
    }

    /**
     * Returns the body text; a notification without EXTRA_TEXT fails here with a
     * NullPointerException.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static ViewMapActivity openTestMap() {
        // Opens the test map screen through MapTools; the placemark and GeofenceListActivity-based
        // tests start from it.
        return MapTools.openTestMap(true);
    }

    private static void pickTool(ViewMapActivity activity, int itemId) {
        activity.findViewById(R.id.toolsButton).performClick();
        // The tools button shows a popup menu; the item is looked up by its id in that popup.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // The click listener is called directly instead of clicking a shown menu row.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        // Idling the main looper runs what the click posted, so the started activity can be read
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
