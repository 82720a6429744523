/*
 * Helpers shared by the import and export tests, all static. startAppWithMap comes first: it
 * empties FileProvider's cache, launches the app past its introduction and stores the map that the
 * other helpers take. openImport and exportThroughScreen build the screens, and preference and
 * click drive their rows by calling listeners directly. importThroughPicker and
 * importFromRecentList feed results back as the picked screens would and then wait with
 * waitForJobs. layerNamed, features, describe, onlyLayerOf and linkedTo read layers and links from
 * the database; formatSummary is the one piece of shared state, set on each export.
 */
package com.Allabex.ImportExport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ExporterOptions;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.UI.IntroductionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import standin.Start;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the import/export tests: the app started, a map row, files, and what a layer holds. */
final class Layers {
    /**
     * Private so the class is only used through its static methods.
     */
    private Layers() {
    }

    static Map startAppWithMap() {
        // the support library's FileProvider keeps each authority's roots in a static cache, which
        // would still point at an earlier test's folders
        try {
            // sCache is a private static field, so it is read by reflection with a null receiver.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field makes the test error out at once instead of running
            // against stale roots.
            throw new IllegalStateException(e);
        }
        // Start.launch(null) returns the introduction screen; onIntroDoneClicked moves the app
        // past it as a user tap would.
        IntroductionActivity intro = (IntroductionActivity) Start.launch(null);
        intro.onIntroDoneClicked(null);
        Map map = new Map();
        map.title = "Import test map";
        // The returned row carries the mapId that openImport and exportThroughScreen put into
        // their intents.
        return DatabaseHelper.create(map);
    }

    static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Files.write creates the file or truncates an existing one, and the text is stored as
        // UTF-8.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Opens the import screen as the Layers tab's menu does for the map. */
    static ActivityController<ImportFeatureActivity> openImport(Map map) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ImportFeatureActivity.class);
        // With a null map no MAP_ID is sent, which opens the screen for no map and offers the
        // "link to maps" row.
        if (map != null) {
            intent.putExtra("MAP_ID", map.mapId);
        }
        // setup runs create, start and resume, so the preference fragment exists by the time
        // preference() looks it up.
        return Robolectric.buildActivity(ImportFeatureActivity.class, intent).setup();
    }

    static Preference preference(Activity activity, String key) {
        // Any activity whose preference fragment sits in import_feature_content works here;
        // findPreference returns null for an unknown key.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.Allabex.R.id.import_feature_content);
        return fragment.findPreference(key);
    }

    static void click(Preference preference) {
        // The row's click listener is called directly, so the row must have one set.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Taps "from the device", and hands the picked file back as the file picker does. */
    static void importThroughPicker(ImportFeatureActivity activity, File file) {
        // Clicking "from the device" must start the file picker first; any other first started
        // activity fails with its intent.
        click(preference(activity, "importPlacemarksSdCard"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!picker.getComponent().getClassName().equals(KmlFilePicker.class.getName())) {
            throw new AssertionError("Not the file picker: " + picker);
        }
        // The picked file goes back under "URI" as a file URI, and the jobs then run to their end.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("URI", Uri.fromFile(file)));
        waitForJobs();
    }

    /** Runs the job processor's background steps and their messages until every job has ended. */
    static void waitForJobs() {
        // the app's package sees Robolectric's clock, so this counts rounds instead of time
        for (int round = 0; round < 30; round++) {
            // Each round runs pending work once. A job counts as running only if it is not a map
            // import and its state is not Done, Unknown or ProcessingStopped.
            Start.settle();
            boolean running = false;
            for (ImportJob job : DatabaseHelper.getAll(ImportJob.class)) {
                running |= job.importJobType != ImportJob.EImportJobType.eMapImportJob
                        && job.state != ImportJob.EJobState.eJobStateDone && job.state != ImportJob.EJobState.eJobStateUnknown
                        && job.state != ImportJob.EJobState.eJobStateProcessingStopped;
            }
            // Returns once nothing runs; after 30 rounds it returns anyway, and the caller's
            // assertions see whatever was written.
            if (!running) {
                return;
            }
        }
    }

    static PlacemarkFolder layerNamed(String title) {
        // Returns the first folder whose title matches exactly, in getAll's order, or null when
        // none does.
        for (PlacemarkFolder folder : DatabaseHelper.getAll(PlacemarkFolder.class)) {
            if (title.equals(folder.title)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Placemarks come first, loaded as Placemark, then lines and then polygons, loaded as
     * MapFeatureGeometry; all are GeometryFeature.
     */
    static List<GeometryFeature> features(PlacemarkFolder layer) {
        List<GeometryFeature> list = new ArrayList<>();
        for (FolderChild child : FolderChild.getChildrenForFolderOfType(layer.folderId, FolderItem.EFolderItemType.eFolderItemPlacemark)) {
            list.add(DatabaseHelper.getForId(Placemark.class, child.childItemId));
        }
        for (FolderItem.EFolderItemType type : new FolderItem.EFolderItemType[]{FolderItem.EFolderItemType.eFolderItemLine, FolderItem.EFolderItemType.eFolderItemPolygon}) {
            for (FolderChild child : FolderChild.getChildrenForFolderOfType(layer.folderId, type)) {
                list.add(DatabaseHelper.getForId(MapFeatureGeometry.class, child.childItemId));
            }
        }
        return list;
    }

    /** Each feature as "title|note|type|attr=value,...", sorted by title. */
    static TreeMap<String, String> describe(PlacemarkFolder layer) {
        // The title is the key and is not repeated in the value, so a later feature with the same
        // title replaces an earlier one. Example: a "Spring" placemark with rating 4 and surface
        // rock gives "cold water|ePlacemark|rating=4|surface=rock".
        TreeMap<String, String> out = new TreeMap<>();
        List<Attribute> attributes = new ArrayList<>(Attribute.getAttributesForFolder(layer));
        // Sorting by name fixes the attribute order, so the value strings do not depend on
        // database order.
        attributes.sort((a, b) -> a.name.compareTo(b.name));
        for (GeometryFeature f : features(layer)) {
            StringBuilder b = new StringBuilder().append(f.note).append('|').append(f.geometryType);
            for (Attribute a : attributes) {
                b.append('|').append(a.name).append('=').append(AttributeValue.getValueForFeatureAttribute(f.geometryFeatureId, a.attributeId));
            }
            out.put(f.title, b.toString());
        }
        return out;
    }

    /** The format row's summary on the export screen that exportThroughScreen last used. */
    static CharSequence formatSummary;

    /**
     * Opens the export screen for the map as the Layers tab does, picks the format, taps "export"
     * and returns the file handed to the share chooser, copied into dir.
     */
    static File exportThroughScreen(Map map, ExporterOptions.EExportedFileType format, File dir) throws IOException {
        // Same as the four-argument form, with the spatial reference list left as it is.
        return exportThroughScreen(map, format, null, dir);
    }

    /** As above, with the spatial reference list set (it is on screen for shapefiles only). */
    static File exportThroughScreen(Map map, ExporterOptions.EExportedFileType format, ESpatialReference reference, File dir) throws IOException {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExportFeatureActivity.class);
        if (map != null) {
            intent.putExtra("MAP_ID", map.mapId);
        }
        ExportFeatureActivity activity = Robolectric.buildActivity(ExportFeatureActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.Allabex.R.id.export_feature_content);
        ListPreference formats = (ListPreference) fragment.findPreference("exportFormat");
        // The change listener is called by hand, as the list would call it, and the value is
        // stored only if the listener accepts it.
        if (formats.getOnPreferenceChangeListener().onPreferenceChange(formats, format.name())) {
            formats.setValue(format.name());
        }
        // formatSummary is static and keeps the value from the last export until the next call
        // overwrites it.
        formatSummary = formats.getSummary();
        // The reference list is read from the fragment's field; with a null reference it is left
        // untouched.
        ListPreference references = ((ExportFeatureFragment) fragment).spatialReferencePreference;
        if (reference != null && references.getOnPreferenceChangeListener().onPreferenceChange(references, reference.name())) {
            references.setValue(reference.name());
        }
        Preference export = fragment.findPreference("exportFile");
        click(export);
        // Up to 10 rounds: each runs pending work and then drains the started activities, keeping
        // the first share chooser and dropping the rest.
        for (int round = 0; round < 10; round++) {
            Start.settle();
            Intent next = null;
            for (org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                 started != null && next == null; started = shadowOf(activity).getNextStartedActivityForResult()) {
                if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                    next = started.intent;
                }
            }
            if (next != null) {
                // the user picks "SD card" and a folder
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("FOLDER_KEY", dir.getAbsolutePath()));
                // After the folder result, the export must have written exactly one file into dir,
                // so dir should start empty.
                Start.settle();
                File[] files = dir.listFiles();
                // listFiles returns null when dir is not a readable directory, which also fails
                // here.
                if (files == null || files.length != 1) {
                    throw new AssertionError("Files in the export folder: " + java.util.Arrays.toString(files));
                }
                return files[0];
            }
        }
        // Reached when 10 rounds passed without a share chooser being started.
        throw new AssertionError("Nothing was shared");
    }

    /** Taps "recently used" and picks the file from the recent list. */
    static void importFromRecentList(ImportFeatureActivity activity, File file) {
        // The recent screen is built from the intent the import screen started.
        click(preference(activity, "importPlacemarksRecentlyUsed"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<RecentFeatureActivity> recent = Robolectric.buildActivity(RecentFeatureActivity.class, intent).setup();
        RecentFeatureFragment fragment = (RecentFeatureFragment) recent.get().getFragmentManager().findFragmentByTag("RECENT_FEATURE_TAG");
        android.widget.ListView list = fragment.getListView();
        // Entries are matched by comparing their Source with the file's URI string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            com.Allabex.Model.RecentlyUsed item = (com.Allabex.Model.RecentlyUsed) list.getAdapter().getItem(i);
            if (Uri.fromFile(file).toString().equals(item.Source)) {
                // The click passes a null view and uses the position as both position and id.
                list.performItemClick(null, i, i);
                // The recent screen's result is handed back as if it had finished, and then the
                // import jobs are awaited.
                shadowOf(activity).receiveResult(intent, shadowOf(recent.get()).getResultCode(), shadowOf(recent.get()).getResultIntent());
                waitForJobs();
                return;
            }
        }
        throw new AssertionError("Not in the recent list: " + file);
    }

    static PlacemarkFolder onlyLayerOf(Map map) {
        // Fails with the count unless the map has exactly one layer.
        List<PlacemarkFolder> layers = MapLayer.getLayersForMap(map);
        if (layers.size() != 1) {
            throw new AssertionError("Layers of the map: " + layers.size());
        }
        return layers.get(0);
    }

    static boolean linkedTo(PlacemarkFolder layer, Map map) {
        for (PlacemarkFolder l : MapLayer.getLayersForMap(map)) {
            // folderId is compared with equals, not ==, so equal ids held in distinct objects
            // match.
            if (l.folderId.equals(layer.folderId)) {
                return true;
            }
        }
        return false;
    }
}
