/*
 * Drives the geofencing screens through Robolectric and checks what a user without a licence sees
 * and can do. Each test stores a placemark in a fresh layer, creates a geofence around it through
 * Geofence.Companion, then opens GeofenceListActivity or ConfigureGeofenceImportActivity and
 * inspects views, started activities and services. The list is always laid out at a fixed 1000 by
 * 2000 pixel size, because its rows exist only after a layout pass. The tests share the
 * application's stored geofences and settings, so tearDown ends start-up and resets Gps after each
 * one to keep that state from reaching the next test.
 */
package com.Allabex.Geofencing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Navigation.Gps;
import com.Allabex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    /**
     * Runs after every test, pass or fail, so what a test left behind in start-up and in Gps does
     * not change the outcome of the next one.
     */
    @After
    public void tearDown() {
        // the first run's start-up (its Getting Started import included) ends within the test
        standin.Start.finishStartUp();
        Gps.reset();
    }

    @Test
    public void theListShowsItsHintUntilAGeofenceIsStoredThenTheGeofenceAsProOnly() {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView rows = listRows(app);
        // With nothing stored, the adapter holds exactly one item, and it is the hint row rather
        // than a geofence row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(rows.findViewHolderForAdapterPosition(0) instanceof GeofenceHintItemViewHolder);

        Placemark placemark = placemarkAt(45.0, 7.0);
        Geofence.Companion.createNewGeofence("Camp", EnumSet.of(Geofence.EApproachType.EEnteringGeofence), 50.0,
                placemark.geometryFeatureId, FolderItem.EFolderItemType.eFolderItemPlacemark, Geofence.ERunContext.EGlobally);

        // A fresh activity is built rather than the old list refreshed, so this checks what the
        // list shows when it opens with one stored geofence.
        rows = listRows(app);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Camp", ((TextView) row.findViewById(R.id.geofence_title)).getText().toString());
        // Active, but no licence lets it run: shown dimmed, marked as Pro only, its switch locked.
        CompoundButton active = row.findViewById(R.id.geofence_active_switch);
        assertTrue(active.isChecked());
        assertFalse(active.isEnabled());
        // The zero delta demands exactly half opacity.
        assertEquals(0.5f, row.getAlpha(), 0);
        // The description's first line is the enter-notification text, because the geofence was
        // created with EEnteringGeofence only.
        assertTrue(((TextView) row.findViewById(R.id.geofence_description)).getText().toString()
                .startsWith(app.getString(R.string.notify_on_enter) + "\n"));
    }

    @Test
    public void aGeofenceNoLicenceRunsOpensNoEditorButCanBeDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Placemark placemark = placemarkAt(45.0, 7.0);
        Geofence.Companion.createNewGeofence("Camp", EnumSet.of(Geofence.EApproachType.ELeavingGeofence), 50.0,
                placemark.geometryFeatureId, FolderItem.EFolderItemType.eFolderItemPlacemark, Geofence.ERunContext.EGlobally);
        RecyclerView rows = listRows(app);
        GeofenceListActivity list = (GeofenceListActivity) rows.getContext();
        View row = rows.findViewHolderForAdapterPosition(0).itemView;

        // The click must start nothing: getNextStartedActivity returning null means no editor was
        // opened for an unlicensed geofence.
        row.performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        // Long press selects the row for the action mode; its delete removes the geofence.
        row.performLongClick();
        // The fragment's action mode is read by reflection, because the test needs its menu to
        // trigger the delete item.
        ActionMode actionMode = actionModeOf((GeofenceListFragment) list.getSupportFragmentManager()
                .findFragmentByTag(GeofenceListActivity.FRAGMENT_TAG));
        actionMode.getMenu().performIdentifierAction(R.id.delete, 0);

        // Zero geofences remain in storage, so the delete acted on the database and not only on
        // the row.
        assertEquals(0, Geofence.Companion.getAllGeofencesForMap(null, false, false, false, new Counter(null)).size());
        // Measuring and laying out again makes the RecyclerView bind the changed adapter; without
        // this pass, position 0 would still hold the old geofence row or no holder at all.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        assertTrue(rows.findViewHolderForAdapterPosition(0) instanceof GeofenceHintItemViewHolder);
    }

    @Test
    public void theImportGeofenceSettingsAreSavedOnLeaving() {
        // setup() runs the activity through create, start and resume, so the views hold their
        // initial values before the test edits them.
        ConfigureGeofenceImportActivity settings = Robolectric.buildActivity(ConfigureGeofenceImportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConfigureGeofenceImportActivity.class)).setup().get();
        // The type text starts out as the layer string.
        assertEquals(settings.getString(R.string.layer), ((TextView) settings.findViewById(R.id.geofence_type_text)).getText().toString());
        ((EditText) settings.findViewById(R.id.geofence_radius_edit)).setText("25");
        ((CheckBox) settings.findViewById(R.id.geofence_notify_enter)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.geofence_notify_exit)).setChecked(false);
        ((RadioButton) settings.findViewById(R.id.geofence_run_globally)).setChecked(true);

        // Leaving with back is what stores the settings; no save button is pressed.
        settings.onBackPressed();

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The radius is stored in meters: the 25 typed in the current radius units, converted by
        // those units, has to match within 1e-6.
        assertEquals(GeofenceSettings.Companion.getRadiusUnits().convertToMeters(25),
                GeofenceSettings.Companion.getRadiusDistanceMeters(), 1e-6);
        // Only entering is stored, since the exit box was cleared.
        assertEquals(EnumSet.of(Geofence.EApproachType.EEnteringGeofence), GeofenceSettings.Companion.getApproach());
        assertEquals(Geofence.ERunContext.EGlobally, GeofenceSettings.Companion.getRunContext());
    }

    @Test
    public void anAlwaysOnGeofenceIsNotMonitoredWithoutALicence() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Placemark placemark = placemarkAt(45.0, 7.0);
        // As an import or an earlier licence left it: an active, always-on geofence around a placemark.
        Geofence.Companion.createNewGeofence("Around the placemark",
                EnumSet.of(Geofence.EApproachType.EEnteringGeofence, Geofence.EApproachType.ELeavingGeofence), 50.0,
                placemark.geometryFeatureId, FolderItem.EFolderItemType.eFolderItemPlacemark, Geofence.ERunContext.EGlobally);
        // The geofence is found by the query, so there is something the list could start
        // monitoring.
        assertEquals(1, Geofence.Companion.getAllGeofencesForMap(null, true, false, false, new Counter(null)).size());

        // Leaving the geofence list starts geofencing when there is a geofence to monitor.
        ActivityController<GeofenceListActivity> list = Robolectric.buildActivity(GeofenceListActivity.class,
                new Intent(app, GeofenceListActivity.class)).setup();
        list.get().onBackPressed();

        // No service was started and GeofencingService does not report itself running, so the
        // always-on geofence stays unmonitored.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(GeofencingService.Companion.isRunning());
    }

    /**
     * Depends on the private field being named actionMode; a rename makes getDeclaredField throw
     * NoSuchFieldException, and the result is null if no action mode was started.
     */
    private static ActionMode actionModeOf(GeofenceListFragment fragment) throws Exception {
        java.lang.reflect.Field f = GeofenceListFragment.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(fragment);
    }

    /**
     * Each call builds a new, visible activity, so every call reflects what is stored at that
     * moment; visible() attaches it to a window so the list can be laid out.
     */
    private static RecyclerView listRows(Application app) {
        GeofenceListActivity list = Robolectric.buildActivity(GeofenceListActivity.class,
                new Intent(app, GeofenceListActivity.class)).setup().visible().get();
        RecyclerView rows = list.findViewById(R.id.list);
        // Exact measure specs give the RecyclerView a real size, and only then do layout create
        // the view holders that findViewHolderForAdapterPosition returns.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    private static Placemark placemarkAt(double latitude, double longitude) {
        // Every call makes a new layer with the same title, so a test that calls this twice gets
        // two layers.
        PlacemarkFolder layer = PlacemarkFolder.create(new PlacemarkFolder("Geofencing test"));
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return Placemark.create(new Placemark(), layer, location);
    }
}
