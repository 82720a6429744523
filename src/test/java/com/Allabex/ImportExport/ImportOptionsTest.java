/*
 * Robolectric tests that drive the feature import screen through its preference rows and then
 * check what ends up in the database: documents picked from another app, layers linked to chosen
 * maps, the question asked when no map is linked, the geofence option behind the licence gate, and
 * clearing the recent-files list. Each test first starts the app and a map through
 * Layers.startAppWithMap and clicks a preference. It then takes the activity the screen started
 * for a result from the shadow and feeds a result back with receiveResult. Finally it lets the
 * import jobs run with Layers.waitForJobs and reads layers, attributes and map links.
 */
package com.Allabex.ImportExport;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.Features.Layers.LinkLayer.LinkMapsActivity;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.RecentlyUsed;
import com.Allabex.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportOptionsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Another app's document provider: names each document by the last segment of its address. */
    public static class Documents extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created; the write operations below change
            // nothing and answer null or zero.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
    }

    @Test
    public void documentsPickedFromAnotherAppAreCopiedAndTheKmlImported() throws Exception {
        Map map = Layers.startAppWithMap();
        // Granted before the screen opens, since the picked documents are copied to storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File kml = Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML);
        // This file is never registered as a stream for the provider; only the KML URI gets one
        // below.
        Layers.write(temp.getRoot(), "notes.txt", "not features");
        // Registers Documents under the authority "test.documents", so content URIs with that
        // authority reach its query.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Uri trails = Uri.parse("content://test.documents/trails.kml");
        // Opening the trails URI through the resolver now reads the bytes of the KML file written
        // above.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(trails, new FileInputStream(kml));

        ImportFeatureActivity activity = Layers.openImport(map).get();
        Layers.click(Layers.preference(activity, "importPlacemarksOtherClouds"));
        // The "other clouds" row starts a document picker for a result; the shadow records the
        // intent instead of launching anything.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Multiple selection must be allowed, which is why the result can carry two documents in
        // its ClipData.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // two documents picked: the text file is refused (one message), the KML is copied and imported
        ClipData picked = ClipData.newRawUri("documents", trails);
        // The second document is added as a further ClipData item next to the raw URI the clip was
        // made with.
        picked.addItem(new ClipData.Item(Uri.parse("content://test.documents/notes.txt")));
        Intent result = new Intent();
        result.setClipData(picked);
        // receiveResult runs the activity's onActivityResult with the request code the picker was
        // started with.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // Only the latest alert is checked: its message must be the unsupported-file string, shown
        // once for the text file.
        assertEquals(activity.getString(R.string.unsupport_file_for_importing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Layers.waitForJobs();

        // onlyLayerOf fails unless the map has exactly one layer, so the refused text file must
        // not have made a layer of its own.
        PlacemarkFolder layer = Layers.onlyLayerOf(map);
        assertEquals("Trails", layer.title);
        // describe's value is note|geometry type|attributes sorted by name, keyed by feature
        // title. Here "Spring" has note "cold water", type ePlacemark, rating=4 and surface=rock.
        assertEquals("cold water|ePlacemark|rating=4|surface=rock", Layers.describe(layer).get("Spring"));
    }

    @Test
    public void mapsTickedInLinkToMapsGetTheImportedLayer() throws Exception {
        Layers.startAppWithMap();
        // Three more maps besides the one startAppWithMap made; each is added to the map-list root
        // folder so it appears as a row of the link screen's tree.
        Map north = DatabaseHelper.create(titled("North"));
        Map south = DatabaseHelper.create(titled("South"));
        Map other = DatabaseHelper.create(titled("Other"));
        for (Map m : new Map[]{north, south, other}) {
            MapFolder.getMapListRootFolder().addChild(m);
        }

        // opened for no map (the Layers tab's import), the screen offers "link to maps"
        ImportFeatureActivity activity = Layers.openImport(null).get();
        // Opened with no MAP_ID, the screen has the "link to maps" row; clicking it starts the
        // link screen for a result.
        Layers.click(Layers.preference(activity, "linkLayersToMaps"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The link screen is built from the very intent the import screen started, so it sees the
        // same extras.
        LinkMapsActivity link = Robolectric.buildActivity(LinkMapsActivity.class, intent).setup().get();
        RecyclerView tree = FeatureTestSupport.first(link.findViewById(android.R.id.content), RecyclerView.class);
        // Only North and South are ticked; Other stays clear, and the summary and linkedTo checks
        // below depend on that.
        FeatureTestSupport.row(tree, "North").findViewById(R.id.layer_linked_checkbox).performClick();
        FeatureTestSupport.row(tree, "South").findViewById(R.id.layer_linked_checkbox).performClick();
        shadowOf(link).clickMenuItem(R.id.accept_button);
        // The link screen's own result code and intent are handed back as if the system returned
        // them.
        shadowOf(activity).receiveResult(intent, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        String summary = Layers.preference(activity, "linkLayersToMaps").getSummary().toString();
        // The summary is passed as the failure message, so a failing run shows what it held.
        assertTrue(summary, summary.contains("North") && summary.contains("South") && !summary.contains("Other"));

        // with maps linked, the picker opens without the "not linked" question
        Layers.importThroughPicker(activity, Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML));
        // layerNamed searches all layers, because with no map there is none to ask for its only
        // layer.
        PlacemarkFolder layer = Layers.layerNamed("Trails");
        assertTrue(Layers.linkedTo(layer, north));
        assertTrue(Layers.linkedTo(layer, south));
        assertFalse(Layers.linkedTo(layer, other));
    }

    @Test
    public void withNoMapLinkedTheImportAsksFirstAndNoImportsTheLayerUnlinked() throws Exception {
        Layers.startAppWithMap();
        ImportFeatureActivity activity = Layers.openImport(null).get();
        Layers.click(Layers.preference(activity, "importPlacemarksSdCard"));
        // no picker yet: the question comes first
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
             started != null; started = shadowOf(activity).getNextStartedActivityForResult()) {
            // Drains every activity started so far until the shadow returns null. Any of them
            // being the KML file picker fails, since the question must come first.
            assertFalse(started.intent.toString(), started.intent.getComponent().getClassName().equals(KmlFilePicker.class.getName()));
        }

        // The question is a support-library AlertDialog, so it is fetched through ShadowDialog
        // rather than ShadowAlertDialog as in the other tests.
        android.support.v7.app.AlertDialog question = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        question.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pending work is run before looking for the picker that the "No" answer should start.
        standin.Start.settle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KmlFilePicker.class.getName(), picker.getComponent().getClassName());
        File kml = Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML);
        // The picker's result carries the file's URI under "URI", the same extra
        // importThroughPicker hands back.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("URI", Uri.fromFile(kml)));
        Layers.waitForJobs();

        PlacemarkFolder layer = Layers.layerNamed("Trails");
        // describe keys by title, so a size of 2 means two features with distinct titles came from
        // the KML.
        assertEquals(2, Layers.describe(layer).size());
        // An empty list means the layer is linked to no map at all.
        assertTrue(com.Allabex.Model.MapLayer.getMapsForLayer(layer).isEmpty());
    }

    /**
     * Builds an unsaved Map with only a title; callers store it with DatabaseHelper.create and use
     * the instance that call returns.
     */
    private static Map titled(String title) {
        Map map = new Map();
        map.title = title;
        return map;
    }

    @Test
    public void addGeofencesStopsAtTheLicenceGateAndTheImportMakesNone() throws Exception {
        Map map = Layers.startAppWithMap();
        ImportFeatureActivity activity = Layers.openImport(map).get();
        // The fragment is needed because CheckBoxPreference.performClick takes the preference
        // screen it belongs to.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.import_feature_content);
        CheckBoxPreference addGeofences = (CheckBoxPreference) Layers.preference(activity, "addGeofenceToFeatures");
        // Before any click, the geofence settings row is disabled.
        assertFalse(Layers.preference(activity, "geofenceImportSettings").isEnabled());

        // Clicking through the screen runs the preference's change listener, which can refuse the
        // new value and leave the box clear.
        addGeofences.performClick(fragment.getPreferenceScreen());

        // no licence: no layer geofences, so the box stays clear and the Pro message is shown
        assertFalse(addGeofences.isChecked());
        // The latest alert's title is the licence-gate string.
        assertEquals(activity.getString(R.string.pro_only_feature_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(Layers.preference(activity, "geofenceImportSettings").isEnabled());
        Layers.importThroughPicker(activity, Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML));
        // Every import job, of whatever type, must have addGeofences false, and no Geofence rows
        // may exist afterwards.
        for (ImportJob job : DatabaseHelper.getAll(ImportJob.class)) {
            assertFalse(job.addGeofences);
        }
        assertTrue(DatabaseHelper.getAll(Geofence.class).isEmpty());
        assertEquals(2, Layers.describe(Layers.onlyLayerOf(map)).size());
    }

    @Test
    public void clearingTheRecentListDropsTheDataFilesAndKeepsSymbolFiles() throws Exception {
        Map map = Layers.startAppWithMap();
        // Both recent entries are stored as file URI strings. The content of icons.kmz is
        // arbitrary bytes; only its recent-item type matters here.
        String data = Uri.fromFile(Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML)).toString();
        String symbols = Uri.fromFile(Layers.write(temp.getRoot(), "icons.kmz", "zip")).toString();
        RecentlyUsed.addRecentItem(data, RecentlyUsed.ERecentlyUsedType.ePlacemarkFile);
        RecentlyUsed.addRecentItem(symbols, RecentlyUsed.ERecentlyUsedType.eSymbolFile);

        ImportFeatureActivity activity = Layers.openImport(map).get();
        Layers.click(Layers.preference(activity, "importPlacemarksRecentlyUsed"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The recent screen is built from the intent the import screen started, so it gets the
        // same extras.
        RecentFeatureActivity recent = Robolectric.buildActivity(RecentFeatureActivity.class, intent).setup().get();
        RecentFeatureFragment fragment = (RecentFeatureFragment) recent.getFragmentManager().findFragmentByTag("RECENT_FEATURE_TAG");
        ListView list = fragment.getListView();
        // Of the two recent items only the placemark file is listed, so the count is 1 and its
        // Source is the KML's URI.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(data, ((RecentlyUsed) list.getAdapter().getItem(0)).Source);

        // Clicking the clear-list menu item must empty the list on screen and the stored
        // placemark-file entries.
        shadowOf(recent).clickMenuItem(R.id.clearList);

        assertEquals(0, fragment.getListView().getAdapter().getCount());
        assertTrue(RecentlyUsed.getRecentUsedStringsForType(RecentlyUsed.ERecentlyUsedType.ePlacemarkFile).isEmpty());
        // The symbol-file entry survives the clear and is still the first entry of its type.
        assertEquals(symbols, RecentlyUsed.getRecentUsedStringsForType(RecentlyUsed.ERecentlyUsedType.eSymbolFile).get(0));
    }
}
