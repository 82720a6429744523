/*
 * Checks that choices made on Settings screens take effect where the app uses them. This covers
 * the map viewer, unit display, geofence and import titles, where imported maps are stored, debug
 * logging, the map store address, licence pages, new layer styles, permission answers and
 * licensing rows. Each test opens Settings through SettingsScreens and taps rows by key. Where a
 * screen starts another activity, the test builds that activity from the recorded intent and hands
 * its result back with receiveResult, as the system would. The click and row helpers pick list
 * rows by their visible text.
 */
package com.Allabex.Preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.GPS.AndroidLocationUpdater;
import com.Allabex.MapView.MapViewing;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.SearchHistory;
import com.Allabex.NativeMapStore.Generated.CategoryResultsRecord;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.MapStoreUtils;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.UnitPickerActivity;
import com.Allabex.Utilities.CurrentLocationColorPickerActivity;
import com.Allabex.Utilities.UnitsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.Start;

import static com.Allabex.Preferences.SettingsScreens.tap;
import static com.Allabex.Preferences.SettingsScreens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @After
    public void reset() {
        // GPS logging and MapViewing keep state beyond one test, so both are put back after each
        // test; the debug test turns GPS logging on.
        AndroidLocationUpdater.enableGPSLogging(false);
        MapViewing.reset();
    }

    private static void click(ListView list, int position) {
        // Passes a fresh row view from the adapter, with the position also used as the row id, so
        // the list's item click listener runs as for a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Returns the first row whose visible texts contain the text. Rows are built straight from the
     * adapter, so no layout is needed, and a missing row fails with AssertionError.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Start.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void crosshairLocationColourAndScreenOnChosenInSettingsAreTheMapViewers() throws Exception {
        Map map = MapViewing.startWithTestMap();
        // The root view is the second started activity, after the introduction.
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        shadowOf(root).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        tap(settings, "display_and_sound_settings");

        tap(settings, "crosshaircolor");
        CrosshairPickerActivity crosshairs = Robolectric.buildActivity(CrosshairPickerActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The crosshair picker stores its choice and finishes on its own; no result is handed back
        // to Settings.
        click(crosshairs.getListView(), row(crosshairs.getListView(), "Red"));
        assertTrue(crosshairs.isFinishing());
        // A second, fresh picker must show its check mark only on the Red row, which proves the
        // choice was stored and read back rather than kept in the first picker.
        ListView marks = Robolectric.buildActivity(CrosshairPickerActivity.class).setup().get().getListView();
        for (int i = 0; i < marks.getAdapter().getCount(); i++) {
            View mark = marks.getAdapter().getView(i, null, marks).findViewById(R.id.checkImage);
            assertEquals(i == row(marks, "Red"), mark.getVisibility() == View.VISIBLE);
        }

        tap(settings, "CURRENT_LOCATION_INDICATOR_COLOR");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        CurrentLocationColorPickerActivity colours = Robolectric.buildActivity(CurrentLocationColorPickerActivity.class, pick.intent).setup().get();
        ListView colourList = ((ListFragment) colours.getFragmentManager().findFragmentById(R.id.color_picker_fragment)).getListView();
        click(colourList, row(colourList, "Green"));
        // Unlike the crosshair, the location colour comes back as an activity result, so the
        // picker's result code and intent are forwarded to Settings.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());

        // Going back returns to the home screen, where the map view settings row is found.
        settings.onBackPressed();
        settings.getFragmentManager().executePendingTransactions();
        tap(settings, "map_view_settings");
        // This tap turns on keeping the screen on, which the viewer below must apply to its window
        // flags.
        tap(settings, "KEEP_SCREEN_ON");

        ViewMapActivity viewer = MapViewing.open(map);
        int red = ContextCompat.getColor(viewer, R.color.Red);
        // The crosshair image must carry a SRC_ATOP filter in the Red colour resource.
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_ATOP), ((ImageView) viewer.findViewById(R.id.crossHair)).getColorFilter());
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The indicator colour is private to the viewer, so it is read by reflection through the
        // view mode controller.
        Object controller = field(viewer, "viewModeController");
        Object indicator = field(controller, "currentLocationView");
        assertEquals(Color.parseColor(MapFeatureGeometry.GREEN_COLOR), field(indicator, "indicatorColor"));
    }

    /**
     * Reads a private field by name; getDeclaredField looks only in the object's own runtime
     * class, so a field declared in a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void hapticFeedbackFollowsTheSystemUntilChangedOnItsScreen() {
        SettingsActivity settings = SettingsScreens.open();
        Application app = RuntimeEnvironment.getApplication();
        // The system haptic setting is turned off before the display screen is opened, so the
        // switch's first state must come from the system.
        Settings.System.putInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        Start.settle();
        PreferenceFragment display = tap(settings, "display_and_sound_settings");
        SwitchPreference haptic = (SwitchPreference) display.findPreference("USE_HAPTIC_FEEDBACK");
        assertFalse(haptic.isChecked());

        // After a tap, the app's own stored value, here true, wins over the system setting.
        tap(settings, "USE_HAPTIC_FEEDBACK");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("USE_HAPTIC_FEEDBACK", false));
    }

    @Test
    public void unitsChosenInSettingsAreTheUnitsDistancesAreShownIn() {
        SettingsActivity settings = SettingsScreens.open();
        PreferenceFragment units = tap(settings, "unit_settings");
        // No units chosen yet: the US locale's imperial units.
        CheckBoxPreference metric = (CheckBoxPreference) units.findPreference("USE_METRIC_UNITS");
        assertFalse(metric.isChecked());
        assertTrue(UnitsUtils.useImperialUnits());

        // Tapping the box switches to metric at once, before any unit is picked.
        tap(settings, "USE_METRIC_UNITS");
        assertFalse(UnitsUtils.useImperialUnits());
        tap(settings, "line_units_setting");
        // The line units picker answers as an activity result, which is forwarded so Settings can
        // store kilometres.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        UnitPickerActivity picker = Robolectric.buildActivity(UnitPickerActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        click(list, row(list, picker.getString(R.string.kilometres)));
        shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The picked unit becomes the default distance unit, shown by its short name.
        assertEquals("km", CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE).shortName);
        settings.onBackPressed();
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment gps = tap(settings, "gps_settings");
        // The GPS screen's accuracy title then reads in metres, so a unit chosen on one screen
        // shows on another.
        assertEquals("Horizontal accuracy: 32 m", title(gps, "horizontal_accuracy_setting"));
    }

    @Test
    public void theGeofenceAlertDurationShowsInItsTitle() {
        SettingsActivity settings = SettingsScreens.open();
        PreferenceFragment geofencing = tap(settings, "geofencing_settings");
        ListPreference duration = (ListPreference) geofencing.findPreference("geofencing_notification_duration");
        // With no value stored, the title shows the five-minute default.
        assertEquals("Notification duration: 5 minutes", duration.getTitle().toString());

        // choose() skips the list's dialog; for a value of 1 the title uses the singular form.
        choose(settings, "geofencing_notification_duration", "1");
        assertEquals("Notification duration: 1 minute", duration.getTitle().toString());
        // "-1" gives the unlimited title and is stored unchanged as the string "-1".
        choose(settings, "geofencing_notification_duration", "-1");
        assertEquals(settings.getString(R.string.geofencing_notification_duration_title_unlimited), duration.getTitle().toString());
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(settings).getString("geofencing_notification_duration", null));
    }

    /** Picks the entry of the given value, as the list preference's dialog hands it on when closed. */
    private static void choose(Activity settings, String key, String value) {
        // Does what the list's own dialog does: asks the change listener first and sets the value
        // only if the listener accepts it, so a refused value leaves the stored one alone. The
        // preference must have a listener, or the call throws NullPointerException.
        ListPreference list = (ListPreference) SettingsScreens.shown(settings).findPreference(key);
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    @Test
    public void importDpiLegacyDropboxAndSearchHistoryAreSetInGeneralSettings() {
        SettingsActivity settings = SettingsScreens.open();
        // A search history entry is added first, so clearing the history has something to remove.
        SearchHistory.updateHistory("lake", SearchHistory.ESearchHistoryType.eMapListSearch);
        PreferenceFragment general = tap(settings, "general_settings");
        assertEquals(settings.getString(R.string.pref_dpi_auto), general.findPreference("IMPORT_DPI").getSummary().toString());

        // List values are strings; "300.0" gives the summary "300 DPI" without the decimal part.
        choose(settings, "IMPORT_DPI", "300.0");
        assertEquals("300 DPI", general.findPreference("IMPORT_DPI").getSummary().toString());
        // A map created after the choice takes 300 as its import DPI.
        Map imported = new Map(Uri.parse("file:///sdcard/plan.pdf"), "plan.pdf", 1, null, true);
        assertEquals(300.0, imported.importDpi, 0);

        // Turning the old Dropbox import on warns first.
        tap(settings, "enable_legacy_dropbox");
        // The warning dialog appears, yet the preference is already stored as true; the test never
        // answers the dialog.
        assertEquals(settings.getString(R.string.legacy_dropbox_setting_popup_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_legacy_dropbox", false));

        // Clearing empties the map list search history and confirms with a toast.
        tap(settings, "clear_history");
        assertTrue(SearchHistory.getHistoryForType(SearchHistory.ESearchHistoryType.eMapListSearch).isEmpty());
        assertEquals(settings.getString(R.string.search_history_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theExternalMapFolderChosenInGeneralSettingsIsCheckedAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With storage permission granted, the tap goes straight to the folder picker; the
        // permission test below does not grant it and gets a request instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = SettingsScreens.open();
        PreferenceFragment general = tap(settings, "general_settings");
        tap(settings, "USE_EXTERNAL_MAP_DIRECTORY");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SelectMapDirectoryActivity.class.getName(), pick.intent.getComponent().getClassName());
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "MapFolder");
        // mkdirs returns true only when it creates the folder, so this also checks that the folder
        // did not exist before.
        assertTrue(folder.mkdirs());
        SelectMapDirectoryActivity picker = Robolectric.buildActivity(SelectMapDirectoryActivity.class, pick.intent).setup().get();
        android.support.v7.widget.RecyclerView files = picker.findViewById(R.id.file_picker_list);
        // The picker's list is never laid out, so each row is created and bound by hand until one
        // shows MapFolder, and that row is clicked.
        for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
            android.support.v7.widget.RecyclerView.ViewHolder holder = files.getAdapter().createViewHolder(files, files.getAdapter().getItemViewType(i));
            files.getAdapter().bindViewHolder(holder, i);
            if (Start.visibleTexts(holder.itemView).contains("MapFolder")) {
                holder.itemView.performClick();
                break;
            }
        }
        // This menu click ends the picker with the chosen folder as its result, which is then
        // forwarded to Settings.
        shadowOf(picker).clickMenuItem(1);
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The summary switches to the template, with the folder's absolute path filled in.
        assertEquals(String.format(settings.getString(R.string.use_external_storage_summary_template), folder.getAbsolutePath()),
                general.findPreference("USE_EXTERNAL_MAP_DIRECTORY").getSummary().toString());

        // Maps imported from now on are stored there.
        Map imported = com.Allabex.TestMaps.importMap();
        assertTrue(imported.isReadyToView());
        // The imported map's base folder sits directly inside the chosen folder.
        assertEquals(folder, AllabexMaps.getCurrentInstance().getMapDataManager().getBaseFolderForMapObject(imported).getParentFile());

        // A start with the folder in place says nothing; one with it gone warns.
        ShadowAlertDialog.reset();
        // The dialog record is cleared first, so only a dialog from this start can count.
        Robolectric.buildActivity(RootViewActivity.class).setup();
        Start.settle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Deleting the folder while the setting still points at it makes the next start warn with
        // the missing folder title and message.
        org.apache.commons.io.FileUtils.deleteDirectory(folder);
        Robolectric.buildActivity(RootViewActivity.class).setup();
        Start.settle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.missing_external_folder_title), shadowOf(warning).getTitle().toString());
        assertEquals(settings.getString(R.string.missing_external_folder_message), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void debugSettingsTieGpsLoggingToLoggingAndShowTheDatabase() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        tap(settings, "general_settings");
        PreferenceFragment debug = tap(settings, "debug_settings");

        // Turning on GPS logging also ticks general logging.
        tap(settings, "gpsLoggingEnabled");
        assertTrue(AndroidLocationUpdater.isGPSLoggingEnabled());
        assertTrue(((CheckBoxPreference) debug.findPreference("loggingEnabled")).isChecked());
        // Turning general logging off turns GPS logging off too, both in the updater and in its
        // box.
        tap(settings, "loggingEnabled");
        assertFalse(AndroidLocationUpdater.isGPSLoggingEnabled());
        assertFalse(((CheckBoxPreference) debug.findPreference("gpsLoggingEnabled")).isChecked());

        AllabexMaps app = AllabexMaps.getCurrentInstance();
        // A log file is written first so the mailed zip has an entry to check.
        Files.write(new File(app.getLoggingFolder(), "log.txt").toPath(), "started\n".getBytes());
        tap(settings, "emailLog");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT, and the
        // attachment is that intent's EXTRA_STREAM.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            // Only the file name of the first entry is compared, so a folder prefix in the entry
            // name does not matter.
            assertEquals("log.txt", new File(in.getNextEntry().getName()).getName());
        }

        tap(settings, "database_statistics");
        DatabaseStatisticsActivity statistics = Robolectric.buildActivity(DatabaseStatisticsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        String counts = ((TextView) statistics.findViewById(R.id.statisticsView)).getText().toString();
        // The counts text is also passed as the failure message, so a mismatch prints the whole
        // text.
        assertTrue(counts, counts.contains("Map: " + Map.getAllMaps().size()));
        // The text must end with the size of the database file, formatted by FileUtils.
        assertTrue(counts, counts.endsWith(com.Allabex.Utilities.FileUtils.getFileSizeString(app.getDatabasePath("PDFMaps.db").length())));
        String storage = ((TextView) statistics.findViewById(R.id.storage_usage)).getText().toString();
        assertTrue(storage, storage.contains(String.format(statistics.getString(R.string.total_map_count), Map.getAllMaps().size())));
    }

    @Test
    public void theStoreAddressTypedInDebugSettingsIsTheStoreAskedAndAnEmptyOneIsRefused() {
        // Another server than the one that the app's start set, so the typed address is the one asked.
        standin.StoreServer server = standin.StoreServer.start();
        // The finally block stops the server even when an assertion fails, so it does not outlive
        // the test.
        try {
            SettingsActivity settings = SettingsScreens.open();
            tap(settings, "general_settings");
            tap(settings, "debug_settings");
            PreferenceFragment store = tap(settings, "map_store_settings");
            assertTrue(store instanceof MapStoreSettingsFragment);

            typeServerAddress(settings, server.address());
            // The typed address is used exactly as typed and also shown as the row's summary.
            assertEquals(server.address(), MapStoreUtils.getServerHttpAddress());
            assertEquals(server.address(), store.findPreference("mapStoreServerAddress").getSummary().toString());
            CategoryResultsRecord categories = AllabexMaps.getMapStoreInterface().GetCategories();
            assertEquals(MapStoreErrorCodeEnum.OK, categories.getErrorCode());
            assertEquals("Topographic", categories.getResults().get(0).getTitle());
            // The categories request must reach this server, as its request log shows.
            assertTrue(server.requests.contains("/api2/categories"));

            // An empty address falls back to https plus the default host, both as the address used
            // and as the summary.
            typeServerAddress(settings, "");
            assertEquals("https://" + MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT, MapStoreUtils.getServerHttpAddress());
            assertEquals("https://" + MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT, store.findPreference("mapStoreServerAddress").getSummary().toString());
            // Asking for categories at the default address then fails with
            // COULDNTCONNECTTOMAPSTORE in this test.
            assertEquals(MapStoreErrorCodeEnum.COULDNTCONNECTTOMAPSTORE, AllabexMaps.getMapStoreInterface().GetCategories().getErrorCode());
        } finally {
            standin.StoreServer.stop();
        }
    }

    /** Types the address into the server address field's dialog and presses OK. */
    private static void typeServerAddress(Activity settings, String address) {
        // tap() opens the field's dialog and returns the shown screen, from which the field itself
        // is looked up.
        EditTextPreference field = (EditTextPreference) tap(settings, "mapStoreServerAddress").findPreference("mapStoreServerAddress");
        field.getEditText().setText(address);
        ((AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    private static File shownFile(Activity page) {
        // The licence page loads a file into its web view; the last loaded URL is turned into a
        // file path so the test can check the file is not empty.
        return new File(Uri.parse(shadowOf((android.webkit.WebView) page.findViewById(R.id.licenseWebView)).getLastLoadedUrl()).getPath());
    }

    @Test
    public void helpOpensTheTermsWithoutAcceptAndRatingMarksTheAppRated() {
        SettingsActivity settings = SettingsScreens.open();
        tap(settings, "help");
        tap(settings, "viewLicenseSetting");
        Intent terms = shadowOf(settings).getNextStartedActivity();
        com.Allabex.Utilities.LicenseAgreementActivity page = Robolectric.buildActivity(com.Allabex.Utilities.LicenseAgreementActivity.class, terms).setup().get();
        // Opened from Help, the terms page hides its accept button and carries the terms title.
        assertEquals(View.GONE, page.findViewById(R.id.acceptButton).getVisibility());
        assertEquals(settings.getString(R.string.terms_of_service_screen_title), page.getSupportActionBar().getTitle().toString());
        assertTrue(shownFile(page).length() > 0);
        // Going back finishes the page without any acceptance.
        page.onBackPressed();
        assertTrue(page.isFinishing());

        tap(settings, "view3rdPartyLicenseSetting");
        page = Robolectric.buildActivity(com.Allabex.Utilities.LicenseAgreementActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(settings.getString(R.string.third_party_screen_title), page.getSupportActionBar().getTitle().toString());
        assertTrue(shownFile(page).length() > 0);

        tap(settings, "rate_us_on_play");
        Intent market = shadowOf(settings).getNextStartedActivity();
        // Rating opens the store page for this app's package through a market URI.
        assertEquals("market://details?id=" + settings.getPackageName(), market.getDataString());
        // Tapping the row also marks the app as rated, so the rating prompt is no longer offered.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("USER_RATED_APP", false));
        assertFalse(com.Allabex.Utilities.RateUsUtils.shouldShowRatingPrompt(settings));
    }

    @Test
    public void theMeasureStyleChosenOnTheDisplayScreenIsTheStyleOfNewLayers() {
        SettingsActivity settings = SettingsScreens.open();
        tap(settings, "display_and_sound_settings");
        tap(settings, "global_stlyes");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        com.Allabex.Features.Lines.StyleSettingsActivity styles =
                Robolectric.buildActivity(com.Allabex.Features.Lines.StyleSettingsActivity.class, pick.intent).setup().get();
        com.Allabex.Features.Lines.StyleSettingsFragment style =
                (com.Allabex.Features.Lines.StyleSettingsFragment) styles.getFragmentManager().findFragmentByTag("LINE_SETTINGS_TAG");
        // as the colour and stroke pickers hand their choices back
        style.setSelectedLineStrokeColorString(MapFeatureGeometry.RED_COLOR);
        style.setSelectedFillColorString(MapFeatureGeometry.GREEN_COLOR);
        style.setSelectedLineStrokeWidth(6f);
        // Going back finishes the style screen with its result, which is forwarded to Settings so
        // the styles are stored.
        styles.onBackPressed();
        shadowOf(settings).receiveResult(pick.intent, shadowOf(styles).getResultCode(), shadowOf(styles).getResultIntent());

        // A layer created after the choice takes the stored styles: red for the line and area
        // stroke, green fill, and width 6 for both strokes.
        com.Allabex.Model.PlacemarkFolder layer = com.Allabex.Model.PlacemarkFolder.createTopLevelLayerOnMap("Trails", Map.getAllMaps().get(0));
        assertEquals(MapFeatureGeometry.RED_COLOR, layer.lineColorString);
        assertEquals(MapFeatureGeometry.RED_COLOR, layer.areaStrokeColorString);
        assertEquals(MapFeatureGeometry.GREEN_COLOR, layer.fillColorString);
        assertEquals(6f, layer.lineStrokeWidth, 0);
        assertEquals(6f, layer.areaStrokeWidth, 0);
    }

    @Test
    public void storagePermissionAnswersReachTheScreenThatAskedAndADenialUnticksItsBox() {
        SettingsActivity settings = SettingsScreens.open();
        tap(settings, "general_settings");
        PreferenceFragment general = SettingsScreens.shown(settings);
        tap(settings, "USE_EXTERNAL_MAP_DIRECTORY");
        // Without granted permission, the tap asks for storage permission with the general
        // screen's request code, and the box is already ticked while the request waits.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(GeneralSettingsFragment.REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE, shadowOf(settings).getLastRequestedPermission().requestCode);
        CheckBoxPreference external = (CheckBoxPreference) general.findPreference("USE_EXTERNAL_MAP_DIRECTORY");
        assertTrue(external.isChecked());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial sent back to the activity must reach the general screen and untick its box.
        settings.onRequestPermissionsResult(3, storage, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertFalse(external.isChecked());

        // The debug row is tapped on the general screen, which is still the one shown.
        tap(settings, "debug_settings");
        PreferenceFragment debug = SettingsScreens.shown(settings);
        tap(settings, "trackDiagnostics");
        // The diagnostics box asks with the debug screen's own request code, so the two requests
        // can be told apart.
        assertEquals(DebugSettingsFragment.REQUEST_TRACKING_DIAGNOSTICS_PERMISSION_CODE, shadowOf(settings).getLastRequestedPermission().requestCode);
        CheckBoxPreference diagnostics = (CheckBoxPreference) debug.findPreference("trackDiagnostics");
        // An interrupted request (no answers) leaves the box as it is; a denial unticks it.
        settings.onRequestPermissionsResult(4, storage, new int[0]);
        assertTrue(diagnostics.isChecked());
        settings.onRequestPermissionsResult(4, storage, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertFalse(diagnostics.isChecked());
    }

    @Test
    public void aFreeUserIsOfferedToEnterASubscriptionOrUpgradeFromTheHomeScreen() {
        SettingsActivity settings = SettingsScreens.open();
        PreferenceFragment home = SettingsScreens.shown(settings);
        android.preference.PreferenceCategory licensing = (android.preference.PreferenceCategory) home.findPreference("licensing");
        // A free user sees exactly two rows: enter subscription first, then upgrade.
        assertEquals(2, licensing.getPreferenceCount());
        assertEquals(settings.getString(R.string.enter_subscription_id), licensing.getPreference(0).getTitle().toString());
        assertEquals(settings.getString(R.string.upgrade_account), licensing.getPreference(1).getTitle().toString());

        licensing.getPreference(0).performClick(home.getPreferenceScreen());
        // Each row starts its own activity, read here from the started queue.
        assertEquals(com.Allabex.Licensing.LicenseEntryActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        licensing.getPreference(1).performClick(home.getPreferenceScreen());
        assertEquals(com.Allabex.Licensing.UpgradeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A licence change rebuilds the rows rather than adding more.
        android.support.v4.content.LocalBroadcastManager.getInstance(settings).sendBroadcastSync(new Intent("LICENSING_CHANGED"));
        assertEquals(2, licensing.getPreferenceCount());
    }
}
