/*
 * Robolectric tests for the Dropbox screens and tasks, run against a local DropboxServer whose
 * files come from a folder that Cloud.serveNewFolder returns and Cloud.write fills. Each test
 * serves a folder, starts the app with Start.launch, then either walks the picker screens or signs
 * in with Cloud.link and runs a task directly. Listing, downloading and uploading happen off the
 * main thread, so the tests poll with Cloud.waitFor instead of checking at once. The tests cover
 * map and KML imports through the picker, export uploads, unlinking, a stale last folder, a
 * listing that fails after the screen closed, and downloads that fail or resume. tearDown resets
 * Cloud after every test so no server or sign-in carries over.
 */
package com.Allabex.ImportMap.Dropbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.Allabex.AllabexMapsImportFile.AllabexMapsImportFile;
import com.Allabex.AllabexMapsImportFile.GetAllabexMapsImportFileFromDropboxTask;
import com.Allabex.Folders.FolderItem;
import com.Allabex.ImportExport.ExportFeatureDropboxActivity;
import com.Allabex.ImportExport.ImportFeatureActivity;
import com.Allabex.ImportExport.ImportFeatureDropboxActivity;
import com.Allabex.ImportExport.ProgressFragmentCallback;
import com.Allabex.ImportMap.ImportMapActivity;
import com.Allabex.ImportMap.ImportMapDropboxActivity;
import com.Allabex.MapList.MapListFragment;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.ImportJob;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.Utilities.BaseAsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.DropboxServer;
import standin.ShadowDropboxAuth;
import standin.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so the next test starts with no served
        // folder or link left over.
        Cloud.reset();
    }

    @Test
    public void aMapPickedInDropboxIsImportedByDownloadingIt() throws Exception {
        File dropbox = Cloud.serveNewFolder();
        // The map bytes come from a file on disk so the download can be compared byte for byte at
        // the end.
        byte[] map = Files.readAllBytes(new File("stubs/data/dropbox/Maps/Trail map.pdf").toPath());
        Cloud.write(dropbox, "Maps/Trail map.pdf", map);
        // A text file beside the map; the picker must hide it, as checked once the Maps folder is
        // listed.
        Cloud.write(dropbox, "Maps/notes.txt", "not a map".getBytes());
        ((IntroductionActivity) Start.launch(null)).onIntroDoneClicked(null);
        // The second started activity is the main screen shown once the introduction is done.
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        // General settings: legacy Dropbox on, its first-run notice already seen.
        PreferenceManager.getDefaultSharedPreferences(root).edit().putBoolean("enable_legacy_dropbox", true)
                .putBoolean("firstrun_legacy_dropbox", false).apply();

        ImportMapActivity importMap = Robolectric.buildActivity(ImportMapActivity.class).setup().get();
        // The Dropbox entry of the import screen's preference list is clicked through its
        // listener, which starts the picker for a result.
        Preference fromDropbox = ((PreferenceFragment) importMap.getFragmentManager().findFragmentById(R.id.import_map_content)).findPreference("importMapDropbox");
        fromDropbox.getOnPreferenceClickListener().onPreferenceClick(fromDropbox);
        ShadowActivity.IntentForResult pick = shadowOf(importMap).getNextStartedActivityForResult();
        // The picker is built from the captured intent so it gets the same extras the import
        // screen set.
        ImportMapDropboxActivity picker = Robolectric.buildActivity(ImportMapDropboxActivity.class, pick.intent).setup().get();

        // Opening the screen signed in through the stand-in; the list comes from the served folder.
        assertTrue(DropboxClient.isLinked());
        // The picker hosts its list fragment under the tag DROPBOX_FRAGMENT_TAG.
        DropboxFileListFragment list = (DropboxFileListFragment) picker.getFragmentManager().findFragmentByTag("DROPBOX_FRAGMENT_TAG");
        // The root listing loads in the background; clicking Maps starts another load, hence the
        // second wait.
        Cloud.waitFor(() -> Cloud.row(list.recyclerView, "Maps") != null);
        Cloud.row(list.recyclerView, "Maps").performClick();
        Cloud.waitFor(() -> Cloud.row(list.recyclerView, "Trail map.pdf") != null);
        assertNull(Cloud.row(list.recyclerView, "notes.txt"));
        Cloud.row(list.recyclerView, "Trail map.pdf").performClick();

        // Choosing a file closes the picker at once with the file's dropbox: address; the space in
        // the name is encoded as %20.
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Uri.parse("dropbox:/Maps/Trail%20map.pdf"), picked.getParcelableExtra("MapUri"));
        // Passing the picker result back makes the import screen finish with a list of addresses,
        // here exactly one.
        shadowOf(importMap).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Intent maps = shadowOf(importMap).getResultIntent();
        List<Uri> uris = maps.getParcelableArrayListExtra(MapListFragment.MAP_MULTIPLE_URIS);
        assertEquals(1, uris.size());

        // The map list receives the import screen's result as it would on return, which creates
        // the download job.
        mapList(root).onActivityResult(1, Activity.RESULT_OK, maps);
        ImportJob job = null;
        // The last job whose source starts with dropbox: is kept, skipping any other jobs such as
        // the one for the getting started map; if none matches, the next line fails on null.
        for (ImportJob each : DatabaseHelper.getAll(ImportJob.class)) {
            if (each.getSourceUri().startsWith("dropbox:")) {
                job = each;
            }
        }
        assertEquals("dropbox:/Maps/Trail%20map.pdf", job.getSourceUri());
        File destination = job.getDestinationFile();
        // Download progress is polled by file length; once it equals the source's length the
        // contents are compared.
        Cloud.waitFor(() -> destination.length() == map.length);
        assertArrayEquals(map, Files.readAllBytes(destination.toPath()));
        // The job goes on to read the downloaded map; it ends before the next test.
        Cloud.waitFor(DropboxTest::jobsEnded);
    }

    @Test
    public void unlinkingRevokesTheTokenAndForgetsIt() throws Exception {
        // No files are needed here; only the sign-in and its token matter.
        Cloud.serveNewFolder();
        Start.launch(null);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ImportMapDropboxActivity.class);
        ImportMapDropboxActivity picker = Robolectric.buildActivity(ImportMapDropboxActivity.class, intent).setup().get();
        // Opening the picker signs in, and ShadowDropboxAuth records the token it handed out.
        String token = ShadowDropboxAuth.lastToken;
        assertTrue(DropboxServer.running().isValid(token));

        // The unlink menu item revokes the token at the server, clears the client and closes the
        // picker.
        shadowOf(picker).clickMenuItem(R.id.unlinkDropbox);
        Cloud.waitFor(picker::isFinishing);

        assertFalse(DropboxServer.running().isValid(token));
        assertFalse(DropboxClient.isLinked());
        assertFalse(DropboxClient.haveClient());
    }

    @Test
    public void anExportToATakenNameIsUploadedUnderANewName() throws Exception {
        // An existing Waypoints.kml holding old sets up the name clash for the upload.
        File dropbox = Cloud.serveNewFolder();
        Cloud.write(dropbox, "Features/Waypoints.kml", "old".getBytes());
        Start.launch(null);
        // The export's folder picker: folders only, "choose" returns the folder shown.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExportFeatureDropboxActivity.class);
        ExportFeatureDropboxActivity picker = Robolectric.buildActivity(ExportFeatureDropboxActivity.class, intent).setup().get();
        // The export picker lists folders only, so Waypoints.kml must not appear inside Features.
        DropboxFileListFragment list = (DropboxFileListFragment) picker.getFragmentManager().findFragmentByTag("DROPBOX_FRAGMENT_TAG");
        Cloud.waitFor(() -> Cloud.row(list.recyclerView, "Features") != null);
        Cloud.row(list.recyclerView, "Features").performClick();
        // The title view switches to the folder's name once its listing has loaded.
        Cloud.waitFor(() -> "Features".equals(list.titleView.getText().toString()));
        assertNull(Cloud.row(list.recyclerView, "Waypoints.kml"));
        // The choose menu item returns the folder being shown, as a path starting with a slash.
        shadowOf(picker).clickMenuItem(R.id.choose);
        String folder = shadowOf(picker).getResultIntent().getStringExtra(DropboxFileListFragment.FOLDER_PATH);
        assertEquals("/Features", folder);

        File export = Cloud.write(Files.createTempDirectory("export").toFile(), "Waypoints.kml", "new".getBytes());
        List<Boolean> finished = new ArrayList<>();
        // The upload runs on the thread pool with a progress callback that does nothing, and
        // reports its outcome through finished.
        new SendDropboxFileTask(new Progress(), folder, finished::add).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, export);
        Cloud.waitFor(() -> !finished.isEmpty());

        // Exactly one callback with true means a single successful upload.
        assertEquals(Arrays.asList(true), finished);
        // The existing file keeps old, and the new contents land under Waypoints (1).kml.
        assertEquals("old", new String(Files.readAllBytes(new File(dropbox, "Features/Waypoints.kml").toPath())));
        assertEquals("new", new String(Files.readAllBytes(new File(dropbox, "Features/Waypoints (1).kml").toPath())));
    }

    @Test
    public void aMapListFileInDropboxIsDownloadedAndHandedToItsImport() throws Exception {
        File dropbox = Cloud.serveNewFolder();
        // A map list file holding one map address; only its bytes are checked, it is not parsed
        // here.
        byte[] list = "<maps><map url=\"https://maps.example.org/trail.pdf\"/></maps>".getBytes();
        Cloud.write(dropbox, "Maps/Club maps." + AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_EXTENSION, list);
        Start.launch(null);
        // Signs in without opening a picker, as the download task needs a linked client.
        Cloud.link();
        File destination = new File(Files.createTempDirectory("download").toFile(), "Club maps." + AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_EXTENSION);
        List<File> ready = new ArrayList<>();

        // The task gets the file's dropbox: address with its space encoded and the local
        // destination; the callback receives the file once it is written.
        new GetAllabexMapsImportFileFromDropboxTask("dropbox:/Maps/Club%20maps." + AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_EXTENSION, destination, ready::add)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Cloud.waitFor(() -> !ready.isEmpty());

        assertEquals(destination, ready.get(0));
        assertArrayEquals(list, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void aLastUsedFolderThatIsGoneFallsBackToTheRoot() throws Exception {
        File dropbox = Cloud.serveNewFolder();
        // The root holds a Maps folder, so the fallback listing has a row to wait for.
        Cloud.write(dropbox, "Maps/Trail map.pdf", Cloud.bytes(100));
        Start.launch(null);
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString(ImportMapDropboxActivity.IMPORT_MAP_LAST_DROPBOX_DIRECTORY_PREFERENCE, "/Old maps").apply();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ImportMapDropboxActivity.class)
                .putExtra(DropboxFileListFragment.FILTER_TYPE, DropboxFileListFragment.EFilterType.eMAP_FILE_FILTER);
        ImportMapDropboxActivity picker = Robolectric.buildActivity(ImportMapDropboxActivity.class, intent).setup().get();
        DropboxFileListFragment list = (DropboxFileListFragment) picker.getFragmentManager().findFragmentByTag("DROPBOX_FRAGMENT_TAG");

        Cloud.waitFor(() -> Cloud.row(list.recyclerView, "Maps") != null);
        // The picker falls back to the root, shown as the empty path, and saves that empty path as
        // the new last folder.
        assertEquals("", list.currentPath);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(picker).getString(ImportMapDropboxActivity.IMPORT_MAP_LAST_DROPBOX_DIRECTORY_PREFERENCE, null));
        // The fallback keeps the picker open instead of closing it as a failure.
        assertFalse(picker.isFinishing());
    }

    @Test
    public void aRootListingThatFailsAfterTheScreenIsLeftShowsNothing() throws Exception {
        File dropbox = Cloud.serveNewFolder();
        Start.launch(null);
        // The served folder is still empty here, so it can be deleted, which makes the root
        // listing fail.
        assertTrue(dropbox.delete());
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ImportMapDropboxActivity.class)
                .putExtra(DropboxFileListFragment.FILTER_TYPE, DropboxFileListFragment.EFilterType.eMAP_FILE_FILTER);
        org.robolectric.android.controller.ActivityController<ImportMapDropboxActivity> picker = Robolectric.buildActivity(ImportMapDropboxActivity.class, intent).setup();
        DropboxFileListFragment list = (DropboxFileListFragment) picker.get().getFragmentManager().findFragmentByTag("DROPBOX_FRAGMENT_TAG");
        // The screen is closed while the listing is still running.
        picker.pause().stop().destroy();

        // The test passes once the fragment stops loading without the late failure throwing on the
        // closed screen.
        Cloud.waitFor(() -> !list.loading);
    }

    @Test
    public void aMissingFileFailsTheDownloadAndWritesNothing() throws Exception {
        Cloud.serveNewFolder();
        Start.launch(null);
        Cloud.link();
        File destination = new File(Files.createTempDirectory("download").toFile(), "gone.pdf");

        // The address names a file that the server does not have.
        GetDropboxFileTask task = new GetDropboxFileTask("dropbox:/Maps/gone.pdf", destination);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // get waits up to twenty seconds for the task's result and throws if it takes longer.
        assertEquals(BaseAsyncTask.ETaskResult.FAILED, task.get(20, TimeUnit.SECONDS));
        // A failed download must not leave an empty or partial file behind.
        assertFalse(destination.exists());
    }

    @Test
    public void aPartlyDownloadedFileResumesWhereItStopped() throws Exception {
        File dropbox = Cloud.serveNewFolder();
        // Cloud.bytes gives 5000 bytes of content for the served map.
        byte[] map = Cloud.bytes(5000);
        Cloud.write(dropbox, "Maps/Big map.pdf", map);
        Start.launch(null);
        Cloud.link();
        // The first 1200 bytes are on disk (marked, so a fresh download would show).
        byte[] part = new byte[1200];
        // The local part is all X bytes, unlike the served content, so a download that restarted
        // from zero would overwrite them.
        Arrays.fill(part, (byte) 'X');
        File destination = Cloud.write(Files.createTempDirectory("download").toFile(), "Big map.pdf", part);

        GetDropboxFileTask task = new GetDropboxFileTask("dropbox:/Maps/Big map.pdf", destination);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        assertEquals(BaseAsyncTask.ETaskResult.SUCCESS, task.get(20, TimeUnit.SECONDS));
        // The expected file is the served map with its first 1200 bytes replaced by the X bytes:
        // 1200 kept locally plus the remaining 3800 downloaded.
        byte[] expected = map.clone();
        System.arraycopy(part, 0, expected, 0, part.length);
        assertArrayEquals(expected, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void aKmlPickedInDropboxBecomesALayerOfTheMap() throws Exception {
        File dropbox = Cloud.serveNewFolder();
        // The KML is copied from the stubs folder, which holds a placemark titled Trailhead.
        Cloud.write(dropbox, "Features/Waypoints.kml", Files.readAllBytes(new File("stubs/data/dropbox/Features/Waypoints.kml").toPath()));
        ((IntroductionActivity) Start.launch(null)).onIntroDoneClicked(null);
        Map map = new Map();
        map.title = "Dropbox test map";
        // The target map is stored directly, and its id goes to the import screen as the MAP_ID
        // extra.
        map = DatabaseHelper.create(map);
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_legacy_dropbox", true).putBoolean("firstrun_legacy_dropbox", false).apply();
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ImportFeatureActivity.class).putExtra("MAP_ID", map.mapId);
        ImportFeatureActivity importFeatures = Robolectric.buildActivity(ImportFeatureActivity.class, open).setup().get();

        Preference fromDropbox = ((PreferenceFragment) importFeatures.getFragmentManager().findFragmentById(R.id.import_feature_content)).findPreference("importPlacemarksDropbox");
        fromDropbox.getOnPreferenceClickListener().onPreferenceClick(fromDropbox);
        ShadowActivity.IntentForResult pick = shadowOf(importFeatures).getNextStartedActivityForResult();
        ImportFeatureDropboxActivity picker = Robolectric.buildActivity(ImportFeatureDropboxActivity.class, pick.intent).setup().get();
        DropboxFileListFragment list = (DropboxFileListFragment) picker.getFragmentManager().findFragmentByTag("DROPBOX_FRAGMENT_TAG");
        Cloud.waitFor(() -> Cloud.row(list.recyclerView, "Features") != null);
        Cloud.row(list.recyclerView, "Features").performClick();
        Cloud.waitFor(() -> Cloud.row(list.recyclerView, "Waypoints.kml") != null);
        Cloud.row(list.recyclerView, "Waypoints.kml").performClick();
        // The picker's result is passed back to the import screen, which starts the layer import.
        shadowOf(importFeatures).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The test waits both for the layer to exist and for every job to end, so the placemark
        // check sees a finished import.
        Cloud.waitFor(() -> layerNamed("Waypoints") != null && jobsEnded());
        PlacemarkFolder layer = layerNamed("Waypoints");
        // Only placemark children of the layer's folder are counted.
        List<FolderChild> points = FolderChild.getChildrenForFolderOfType(layer.folderId, FolderItem.EFolderItemType.eFolderItemPlacemark);
        assertEquals(1, points.size());
        assertEquals("Trailhead", DatabaseHelper.getForId(Placemark.class, points.get(0).childItemId).title);
    }

    /**
     * True when every stored job is done, unknown, or in any state whose name ends in Stopped;
     * with no jobs it is true as well.
     */
    private static boolean jobsEnded() {
        for (ImportJob job : DatabaseHelper.getAll(ImportJob.class)) {
            if (job.state != ImportJob.EJobState.eJobStateDone && job.state != ImportJob.EJobState.eJobStateUnknown
                    && !job.state.name().endsWith("Stopped")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first stored placemark folder whose title matches exactly, or null if none does.
     */
    private static PlacemarkFolder layerNamed(String title) {
        for (PlacemarkFolder folder : DatabaseHelper.getAll(PlacemarkFolder.class)) {
            if (title.equals(folder.title)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Finds the map list among the main screen's support fragments; failing to find one fails the
     * test.
     */
    private static MapListFragment mapList(RootViewActivity root) {
        for (android.support.v4.app.Fragment fragment : root.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapListFragment) {
                return (MapListFragment) fragment;
            }
        }
        throw new AssertionError("no map list");
    }

    /**
     * A progress callback whose methods do nothing, so the upload task can run without a progress
     * screen.
     */
    private static final class Progress implements ProgressFragmentCallback {
        public void onPreExecute() { }
        public void onPostExecute() { }
        public void done() { }
        public void onCancelled() { }
        public void setIndeterminate(boolean val) { }
        public void setMaxValue(int val) { }
        public void onProgressUpdate(int val) { }
        public void setTitle(String title) { }
        public void setMessage(String message) { }
    }
}
