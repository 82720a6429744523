/*
 * Robolectric tests for importing maps into the map list. Sources covered: a picked file, a web
 * address that serves a zip, a document from another app's provider, a file opened with the app,
 * an import list file, and the getting started map. Failures are covered too, along with the free
 * user's limit on active maps. Most tests boot the app with mapList or Start.launch, hand a result
 * to the map list or import screen, then drive processing with TestMaps.runJobs before checking
 * the stored map and its job. serve starts a local HttpServer that tearDown stops, Documents plays
 * another app's document provider, and waitFor polls while letting the main looper run.
 */
package com.Allabex.ImportMap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.Allabex.AllabexMapsImportFile.AllabexMapsImportFile;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.MapList.MapListFragment;
import com.Allabex.MapView.Features.GLDrawerManager;
import com.Allabex.MapView.MapViewing;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.Utilities.TiledMapUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ShadowMapDrawer;
import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportMapTest {

    /**
     * Set only by serve, so it stays null in tests that serve nothing, and it is stopped after
     * each test.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A zero delay stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
        // Clears map viewing state left by tests that open a map.
        MapViewing.reset();
    }

    /**
     * Launches with no file, finishes the introduction, and returns the map list from the second
     * started activity, the main screen.
     */
    static MapListFragment mapList() {
        Activity intro = Start.launch(null);
        ((IntroductionActivity) intro).onIntroDoneClicked(null);
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        for (android.support.v4.app.Fragment f : root.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapListFragment) {
                return (MapListFragment) f;
            }
        }
        throw new AssertionError("no map list");
    }

    /**
     * Finds the map whose source address equals the given one and returns it looked up again by
     * id; returns null when none matches, which waitFor relies on.
     */
    static Map mapFrom(String source) {
        for (Map m : Map.getAllMaps()) {
            if (source.equals(m.sourceURI)) {
                return Map.getMapById(m.mapId);
            }
        }
        return null;
    }

    /**
     * Returns the first map with exactly this title, as listed, or null.
     */
    static Map mapTitled(String title) {
        for (Map m : Map.getAllMaps()) {
            if (title.equals(m.title)) {
                return m;
            }
        }
        return null;
    }

    /** What the import screen hands back to the map list after the given picker result. */
    static Intent importScreenResult(int requestCode, Intent pickerResult) {
        // A fresh import screen is given the picker's result directly, as if returning from the
        // picker.
        ImportMapActivity importScreen = Robolectric.buildActivity(ImportMapActivity.class).setup().get();
        importScreen.onActivityResult(requestCode, Activity.RESULT_OK, pickerResult);
        // Lets the screen's posted work run, so it has finished and set its result before the
        // checks.
        Start.settle();
        assertTrue(importScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importScreen).getResultCode());
        return shadowOf(importScreen).getResultIntent();
    }

    @Test
    public void fileChosenInTheMapPickerIsImportedIntoTheMapList() throws Exception {
        MapListFragment list = mapList();
        File png = TestMaps.writeGeoreferencedImage(Files.createTempDirectory("imp").toFile(), "Picked", "tif",
                TestMaps.WIDTH, TestMaps.HEIGHT, TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);

        Intent picked = new Intent().putExtra(ImportMapActivity.MAP_URI, Uri.fromFile(png));
        // The import screen turns the single MAP_URI into the result the map list expects, and the
        // map list takes it with request code 1.
        list.onActivityResult(1, Activity.RESULT_OK, importScreenResult(ImportMapActivity.GET_MAP_FILE_REQUEST, picked));
        TestMaps.runJobs();

        Map map = mapTitled("Picked");
        assertNotNull(map);
        assertTrue(map.isReadyToView());
        assertTrue(map.hasReferencing());
        // The tiled map is expected to be twice the image's height.
        assertEquals(TestMaps.HEIGHT * 2, TiledMapUtils.GetSizeOfTiledMap(map).getHeight());
    }

    private String serve(String path, byte[] body, int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            byte[] out = found ? body : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            // A length of -1 tells HttpServer that no body follows, which is used for the 404 and
            // for an empty body.
            exchange.sendResponseHeaders(found ? status : 404, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a zip in memory with one top-level entry per file, named by the file name alone, so
     * folders in the paths are dropped.
     */
    private static byte[] zipOf(File... files) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void webAddressIsDownloadedUnzippedAndProcessed() throws Exception {
        MapListFragment list = mapList();
        File dir = Files.createTempDirectory("web").toFile();
        File png = TestMaps.writeGeoreferencedImage(dir, "WebMap", "jpg", TestMaps.WIDTH, TestMaps.HEIGHT,
                TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);
        // The zip holds the image and the WebMap.ref file in the same folder, and is served at its
        // own path.
        String url = serve("/maps/WebMap.zip", zipOf(png, new File(dir, "WebMap.ref")), 200);

        List<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse(url));
        // The address goes to the map list as a one-item list, as the import screen would hand it
        // over.
        Intent result = new Intent().putParcelableArrayListExtra("MapMultipleUris", new ArrayList<>(uris));
        list.onActivityResult(1, Activity.RESULT_OK, result);
        // the address's header is checked in the background first
        waitFor(() -> mapFrom(url) != null);
        TestMaps.runJobs();

        Map map = mapFrom(url);
        assertTrue(map.isReadyToView());
        assertTrue(map.hasReferencing());
        // After processing, no job is left for the map.
        assertNull(ImportJob.getJobForId(map.mapId));
    }

    @Test
    public void failedDownloadStopsItsJob() throws Exception {
        Start.launch(null);
        // Only Other.zip is served; the address is rewritten to Missing.zip so the download gets
        // 404.
        String url = serve("/maps/Other.zip", new byte[]{1}, 200).replace("Other.zip", "Missing.zip");

        // The map is created from the address directly, and processing is started by hand, since
        // no screen starts it here.
        Map map = com.Allabex.FileImportManager.importMapFromUri(Uri.parse(url), null);
        com.Allabex.JobProcessor.JobProcessor.instance().process();
        TestMaps.runJobs();

        ImportJob job = ImportJob.getJobForId(map.mapId);
        assertNotNull(job);
        // The failed download leaves its job in the download-stopped state rather than removing
        // it.
        assertEquals(ImportJob.EJobState.eJobStateDownloadStopped, job.state);
        assertFalse(Map.getMapById(map.mapId).isReadyToView());
    }

    @Test
    public void fileThatCannotBeReadStopsProcessing() throws Exception {
        Start.launch(null);
        File bad = new File(Files.createTempDirectory("bad").toFile(), "Broken.png");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // The file has an image extension but holds text, so reading it as an image fails.
            out.write("not an image".getBytes("UTF-8"));
        }

        Map map = TestMaps.importFile(bad);

        ImportJob job = ImportJob.getJobForId(map.mapId);
        assertNotNull(job);
        // The job is kept, stopped in processing.
        assertEquals(ImportJob.EJobState.eJobStateProcessingStopped, job.state);
        assertFalse(map.isReadyToView());
    }

    @Test
    public void fileOpenedWithTheAppIsImported() throws Exception {
        File png = TestMaps.writeGeoreferencedImage(Files.createTempDirectory("open").toFile(), "Opened", "jpg",
                TestMaps.WIDTH, TestMaps.HEIGHT, TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);

        // the start opens the file through the VIEW filter, waits for start-up, allows the storage
        // prompt and passes the first-run introduction, ending on the main screen
        Activity root = Start.launch(png.getAbsolutePath());
        // Launching with a path ends on the main screen.
        assertTrue(root instanceof RootViewActivity);

        Map map = mapTitled("Opened");
        assertNotNull(map);
        assertTrue(map.isReadyToView());
        // The map's title must be among the texts visible on the main screen.
        assertTrue(Start.visibleTexts(root.getWindow().getDecorView()).contains("Opened"));
    }

    @Test
    public void importFileCreatesItsFoldersAndMaps() throws Exception {
        Start.launch(null);
        File dir = Files.createTempDirectory("list").toFile();
        TestMaps.writeGeoreferencedImage(dir, "Listed", "jpg", TestMaps.WIDTH, TestMaps.HEIGHT,
                TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);
        // The list file gives a folder Trip holding one map Listed, whose url is the bare name of
        // the image written in the same folder.
        File list = new File(dir, "trip." + AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_EXTENSION);
        Files.write(list.toPath(), ("{\"items\":[{\"folder\":\"Trip\",\"items\":[{\"map\":\"Listed\",\"url\":\"Listed.jpg\"}]}]}")
                .getBytes("UTF-8"));

        AllabexMapsImportFile.downloadAllabexMapsImportFile(Uri.fromFile(list));
        TestMaps.runJobs();

        Map map = mapTitled("Listed");
        assertTrue(map.isReadyToView());
        // The map's folder entry, stored under the map's id, gives the id of its parent folder.
        java.util.UUID parentId = com.Allabex.Model.DatabaseHelper.getForId(com.Allabex.Model.FolderChild.class, map.mapId).parentFolderId;
        assertEquals("Trip", com.Allabex.Model.DatabaseHelper.getForId(com.Allabex.Model.MapFolder.class, parentId).getName());
    }

    @Test
    public void gettingStartedMapIsProcessedAndOpensWithItsPlacemarkOnIt() {
        MapListFragment list = mapList();
        // The getting started map is created on first launch; running the jobs processes it.
        TestMaps.runJobs();

        Map gettingStarted = mapTitled(list.getString(R.string.getting_started));
        assertNotNull(gettingStarted);
        assertTrue(gettingStarted.isGettingStartedMap);
        assertTrue(gettingStarted.isReadyToView());
        assertNull(ImportJob.getJobForId(gettingStarted.mapId));

        // a tap on its row opens it (the list opens only a ready map)
        list.updateAdapterFromDatabase();
        RecyclerView rows = list.getView().findViewById(R.id.list);
        // Idling for a second lets the list lay out its rows before the row is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The row's adapter position is found by the map's title and clicked as the user would.
        list.onItemClicked(rows.getChildAdapterPosition(FeatureTestSupport.row(rows, gettingStarted.title)), null);
        Intent open = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(ViewMapActivity.class.getName(), open.getComponent().getClassName());
        // The view screen is started with the very intent the click produced.
        Robolectric.buildActivity(ViewMapActivity.class, open).setup().visible();
        Start.settle();

        // the placemark that the import drops is drawn on it (only a point within the map is)
        Placemark placemark = PlacemarkFolder.getOrCreateActiveLayerForMap(gettingStarted).getPlacemarks().get(0);
        List<String> drawn = new ArrayList<>();
        for (Feature f : ShadowMapDrawer.features(GLDrawerManager.getManager().getMapDrawer())) {
            drawn.add(f.getId());
        }
        // The drawn feature ids are the message, so a failure shows what was drawn.
        assertTrue(drawn.toString(), drawn.contains(placemark.geometryFeatureId.toString()));
    }

    @Test
    public void freeUsersFourthMapIsWarnedAboutAndInactive() throws Exception {
        Start.launch(null);
        for (String name : new String[]{"One", "Two", "Three"}) {
            // Three maps use up a free user's active maps, as the next check confirms.
            TestMaps.importMap(name);
        }
        assertEquals(0, com.Allabex.Licensing.ActiveMap.numberOfActiveMapsRemaining());
        File fourth = TestMaps.writeGeoreferencedImage(Files.createTempDirectory("four").toFile(), "Four", "jpg",
                TestMaps.WIDTH, TestMaps.HEIGHT, TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);

        ImportMapActivity importScreen = Robolectric.buildActivity(ImportMapActivity.class).setup().get();
        importScreen.onActivityResult(ImportMapActivity.GET_MAP_FILE_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra(ImportMapActivity.MAP_URI, Uri.fromFile(fourth)));
        // Importing a fourth map shows a warning dialog, and the import screen stays open until it
        // is accepted.
        android.app.AlertDialog warning = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertFalse(importScreen.isFinishing());
        // Accepting the warning lets the screen finish with the map's address.
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(importScreen.isFinishing());

        Uri uri = (Uri) shadowOf(importScreen).getResultIntent().getParcelableArrayListExtra("MapMultipleUris").get(0);
        Map map = TestMaps.importFile(new File(uri.getPath()));
        assertTrue(map.isReadyToView());
        // The fourth map is processed but not active, while the first one stays active.
        assertFalse(com.Allabex.Licensing.ActiveMap.isActive(map));
        assertTrue(com.Allabex.Licensing.ActiveMap.isActive(mapTitled("One")));
    }

    /** Another app's documents: names and sizes the files of one folder, as a document provider does. */
    public static class Documents extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each test sets it before the
         * provider is used.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The last path segment names a file in folder; the single row gives its name and
            // length, which is 0 for a missing file.
            File f = new File(folder, uri.getLastPathSegment());
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "application/zip";
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the named file read-only and throws FileNotFoundException when it is missing.
            return android.os.ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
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
    }

    @Test
    public void documentFromAnotherAppIsCopiedAndImported() throws Exception {
        MapListFragment list = mapList();
        File dir = Files.createTempDirectory("saf").toFile();
        File jpg = TestMaps.writeGeoreferencedImage(dir, "Shared", "jpg", TestMaps.WIDTH, TestMaps.HEIGHT,
                TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);
        // The zip holds the image and its .ref file, and the provider serves it as Shared.zip.
        Files.write(new File(dir, "Shared.zip").toPath(), zipOf(jpg, new File(dir, "Shared.ref")));
        Documents.folder = dir;
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Uri shared = Uri.parse("content://test.documents/Shared.zip");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(shared, new java.io.FileInputStream(new File(dir, "Shared.zip")) {
                    @Override
                    public int available() {
                        // another app's pipe knows nothing of the size ahead
                        return 0;
                    }
                });

        ImportMapActivity importScreen = Robolectric.buildActivity(ImportMapActivity.class).setup().get();
        // A cloud request result carries the document only as the intent's data.
        importScreen.onActivityResult(ImportMapActivity.GET_CLOUD_MAP_REQUEST, Activity.RESULT_OK,
                new Intent().setData(shared));
        // The copy runs in the background, so the screen finishes only once it is done.
        waitFor(importScreen::isFinishing);
        list.onActivityResult(1, Activity.RESULT_OK, shadowOf(importScreen).getResultIntent());
        TestMaps.runJobs();

        Map map = null;
        // The last map that is not the getting started map is the imported one.
        for (Map m : Map.getAllMaps()) {
            if (!m.isGettingStartedMap) {
                map = m;
            }
        }
        assertNotNull(map);
        assertTrue(map.isReadyToView());
        assertTrue(map.hasReferencing());
    }

    @Test
    public void documentOpenedWithTheAppWhoseCopyFailsLeavesNoMapBehind() throws Exception {
        mapList();
        // Storage is reported as mounted so that opening the file gets as far as copying it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Documents.folder = Files.createTempDirectory("saf").toFile();
        // The provider reports a 64-byte file, but reading it through the stream below always
        // fails.
        Files.write(new File(Documents.folder, "Broken.zip").toPath(), new byte[64]);
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Uri broken = Uri.parse("content://test.documents/Broken.zip");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(broken, new java.io.InputStream() {
                    @Override
                    public int read() throws java.io.IOException {
                        // Every read fails as if the other app closed its end.
                        throw new java.io.IOException("the other app closed its pipe");
                    }
                });

        Robolectric.buildActivity(com.Allabex.OpenFileWithAllabexMapsActivity.class, new Intent(Intent.ACTION_VIEW, broken)).setup();
        // The copy is over once the latest dialog is no longer a progress dialog.
        waitFor(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));

        // Only the getting started map may remain; a map left by the failed copy fails here.
        for (Map m : Map.getAllMaps()) {
            assertTrue(m.isGettingStartedMap);
        }
    }

    /**
     * The check that waitFor polls, written as a lambda or method reference by the tests.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Polls for up to twenty seconds, idling the main looper each round so posted callbacks run,
     * and sleeping 10 ms so background threads can go on. It returns at once if the condition
     * already holds, and throws AssertionError on timeout.
     */
    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
