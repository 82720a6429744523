/*
 * Robolectric tests that drive the map list screen from a launched app. Each test first runs
 * mapList, which finishes the introduction screen and takes the MapListFragment from the root
 * activity. Maps are added by writing georeferenced JPEGs and importing them through TestMaps. The
 * tests then check sorting, the active and inactive filters, folder creation, deletion, the
 * details editor, moving a map into a folder, progress broadcasts, and pausing and resuming an
 * HTTP download. The helpers share the lookup of the list's adapter and the collection of map
 * titles. tearDown stops any local HTTP server and resets TestMaps after every test.
 */
package com.Allabex.MapList;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.app.AlertDialog;
import android.widget.EditText;

import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.Utilities.DeleteMapsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    /**
     * Set only by the download test, and kept as a field so tearDown can stop it even when an
     * assertion fails partway through that test.
     */
    private com.sun.net.httpserver.HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero does not wait for open exchanges, so a handler still streaming
            // throttled chunks does not hold up the next test.
            server.stop(0);
        }
        TestMaps.reset();
    }

    /**
     * Launches the app with Start.launch and clicks through the introduction. It takes
     * RootViewActivity as the second activity recorded in Start.started, so it relies on the root
     * activity starting right after the introduction. It then returns the first MapListFragment in
     * the root's fragment manager, or throws AssertionError if there is none.
     */
    private static MapListFragment mapList() {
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

    private static MapListRecyclerAdapter adapter(MapListFragment list) {
        // Needs the fragment's view to exist already, which mapList guarantees because the root
        // activity has been started.
        android.support.v7.widget.RecyclerView view = list.getView().findViewById(R.id.list);
        return (MapListRecyclerAdapter) view.getAdapter();
    }

    /**
     * Keeps only Map items and skips folders, in adapter order, so the indexes in the result show
     * the current sort or filter.
     */
    private static List<String> mapTitles(MapListRecyclerAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FolderItem item = adapter.getItem(i);
            if (item instanceof Map) {
                titles.add(((Map) item).title);
            }
        }
        return titles;
    }

    /**
     * Each call writes into its own temp directory, so files of different maps never share a
     * folder. The extent is derived from the corner: for example, (10.0, 50.01) gives a map
     * covering 10.00 to 10.02 east and 50.00 to 50.01 north.
     */
    private static Map importAt(String name, double west, double north) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("ml").toFile();
        File jpg = TestMaps.writeGeoreferencedImage(dir, name, "jpg", TestMaps.WIDTH, TestMaps.HEIGHT,
                west, north, west + 0.02, north - 0.01);
        return TestMaps.importFile(jpg);
    }

    @Test
    public void sortByDistancePutsTheMapUnderTheUserFirst() throws Exception {
        MapListFragment list = mapList();
        // Alpha covers 10.00 to 10.02 E and 50.00 to 50.01 N. Zulu covers 12.00 to 12.02 E and
        // 52.00 to 52.01 N, so the location below, 52.005 N 12.01 E, is Zulu's centre.
        importAt("Alpha", 10.0, 50.01);
        importAt("Zulu", 12.0, 52.01);
        MapListRecyclerAdapter adapter = adapter(list);
        Location here = new Location("gps");
        here.setLatitude(52.005);
        here.setLongitude(12.01);
        adapter.setLocation(here);

        // Reloads the adapter after both imports so that both maps are in the list before it is
        // sorted.
        list.updateAdapterFromDatabase();
        // Sorting by name first puts Alpha ahead of Zulu. The later distance sort therefore has to
        // reverse that order to pass, which shows that it really re-ordered the list.
        adapter.sortByName();
        List<String> titles = mapTitles(adapter);
        assertTrue(titles.indexOf("Alpha") < titles.indexOf("Zulu"));

        adapter.sortByDistance();
        titles = mapTitles(adapter);
        // the user stands on Zulu; Alpha is some 260 km away
        assertTrue(titles.toString(), titles.indexOf("Zulu") < titles.indexOf("Alpha"));

    }

    @Test
    public void activeFilterLeavesOutMapsWithoutGeoreferencing() throws Exception {
        MapListFragment list = mapList();
        importAt("Referenced", 10.0, 50.01);
        File dir = java.nio.file.Files.createTempDirectory("plain").toFile();
        // Written with the default TestMaps extent, but its Plain.ref sidecar is deleted before
        // import. The assertion on delete proves the sidecar existed, so Plain is imported without
        // georeferencing.
        File plain = TestMaps.writeGeoreferencedImage(dir, "Plain", "jpg", TestMaps.WIDTH, TestMaps.HEIGHT,
                TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);
        assertTrue(new File(dir, "Plain.ref").delete());
        TestMaps.importFile(plain);
        MapListRecyclerAdapter adapter = adapter(list);
        list.updateAdapterFromDatabase();

        // The filters are applied one after the other to the same adapter. showAllItems then
        // restores the full list for whatever runs next.
        adapter.filterByActiveMaps();
        List<String> active = mapTitles(adapter);
        adapter.filterByInActiveMaps();
        List<String> inactive = mapTitles(adapter);
        adapter.showAllItems();

        assertTrue(active.toString(), active.contains("Referenced") && !active.contains("Plain"));
        assertTrue(inactive.toString(), inactive.contains("Plain") && !inactive.contains("Referenced"));
    }

    @Test
    public void newFolderFromTheAddMenuIsCreatedInTheList() {
        MapListFragment list = mapList();
        // Clicking the add-folder item posts its dialog, and idling the main looper lets the
        // dialog show before it is read.
        list.getView().findViewById(R.id.add_folder_fab_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Uses the field with id android.R.id.edit if the dialog has one. Otherwise it falls back
        // to the first EditText that FeatureTestSupport.findEditText finds in the dialog's window.
        EditText name = dialog.findViewById(android.R.id.edit) != null ? dialog.findViewById(android.R.id.edit)
                : FeatureTestSupport.findEditText(dialog.getWindow().getDecorView());
        name.setText("Hikes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MapListRecyclerAdapter adapter = adapter(list);
        boolean found = false;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FolderItem item = adapter.getItem(i);
            // The results are OR-ed over every item, so the test passes if any MapFolder in the
            // list is named Hikes.
            found |= item instanceof MapFolder && "Hikes".equals(((MapFolder) item).getName());
        }
        assertTrue(found);
    }

    @Test
    public void deletingAMapRemovesItAndItsFiles() throws Exception {
        MapListFragment list = mapList();
        Map map = importAt("Doomed", 10.0, 50.01);
        // The folder must exist before deleting, so that the final assertFalse shows the deletion
        // removed it from disk.
        File folder = com.Allabex.AllabexMaps.getCurrentInstance().getMapDataManager().getBaseFolderForMapObject(map);
        assertTrue(folder.exists());

        // This shows a confirmation dialog, and nothing is deleted until its positive button is
        // clicked below.
        DeleteMapsUtils.deleteMapsAndFolders(list.getActivity(), Collections.singletonList(map), null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion completes away from the test's thread. The loop polls for up to 20 seconds.
        // Every 10 ms it idles the main looper so posted callbacks run, and it stops once the
        // map's database record is gone.
        long end = System.currentTimeMillis() + 20000;
        while (Map.getMapById(map.mapId) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs any callbacks posted after the record vanished, before the folder is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Map.getMapById(map.mapId));
        assertFalse(folder.exists());
    }

    @Test
    public void mapDetailsShowGeoreferencingAndSaveARenameOnNext() throws Exception {
        mapList();
        Map first = importAt("Detailed", 10.0, 50.01);
        Map second = importAt("Second", 11.0, 51.01);
        // Two ids in order: the details screen opens on the first, and the next action moves to
        // the second.
        Intent intent = new Intent(com.Allabex.AllabexMaps.getAppContext(), MapDetailsActivity.class);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(first.mapId.toString());
        ids.add(second.mapId.toString());
        intent.putStringArrayListExtra(MapDetailsActivity.MAP_ID_ARRAY, ids);

        MapDetailsActivity details = Robolectric.buildActivity(MapDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String texts = String.join("\n", Start.visibleTexts(details.getWindow().getDecorView()));
        // The georeferencing shown for the imported map includes the text WGS 84.
        assertTrue(texts, texts.contains("WGS 84"));

        EditText title = details.findViewById(R.id.edit_map_title);
        assertEquals("Detailed", title.getText().toString());
        title.setText("Renamed");
        // Choosing next saves the title edited for the current map before showing the next one.
        // This is why the first map's stored title is Renamed afterwards.
        details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.next));

        assertEquals("Second", title.getText().toString());
        assertEquals("Renamed", Map.getMapById(first.mapId).title);
        // Choosing next on the last map shows the first one again, now with its saved title.
        details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.next));
        assertEquals("Renamed", title.getText().toString());
    }

    /**
     * Searches depth-first for a TextView whose text equals title. When a subtree matches and the
     * current view is a RecyclerView, it returns that child, which is the list row. Other groups
     * recurse into the child, so the result is the row if one encloses the text, or else the
     * TextView itself.
     */
    private static android.view.View rowTitled(android.view.View v, String title) {
        if (v instanceof android.widget.TextView && title.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View child = ((android.view.ViewGroup) v).getChildAt(i);
                if (rowTitled(child, title) != null) {
                    return v instanceof android.support.v7.widget.RecyclerView ? child : rowTitled(child, title);
                }
            }
        }
        return null;
    }

    @Test
    public void movingAMapPutsItInTheChosenFolder() throws Exception {
        MapListFragment list = mapList();
        // The target folder is created directly under the map list's root before the map is
        // imported.
        MapFolder trips = (MapFolder) MapFolder.getMapListRootFolder().createNewSubFolder("Trips");
        Map map = importAt("Moved", 10.0, 50.01);

        Intent move = new Intent(list.getActivity(), com.Allabex.Folders.MoveItemActivity.class);
        // The move screen reads the selected items, the folder type and the root folder id from
        // these string-keyed extras.
        move.putExtra("com.Allabex.Folders.SELECTED_ITEMS", new com.Allabex.Folders.FolderItemInfo(Collections.<FolderItem>singletonList(map)));
        move.putExtra("com.Allabex.Folders.folderType", FolderItem.EFolderItemType.eFolderItemMapFolder);
        move.putExtra("com.Allabex.Folders.rootFolderId", MapFolder.getMapListRootFolder().getFolderItemID());
        Activity mover = Robolectric.buildActivity(com.Allabex.Folders.MoveItemActivity.class, move).setup().visible().get();
        android.view.View decor = mover.getWindow().getDecorView();
        // Up to three passes. Each pass lays the decor out at 480 by 800 so the RecyclerView
        // creates its rows. If no Trips row exists yet and an expand button is present, it clicks
        // the button, then idles so the next pass lays out the result.
        for (int pass = 0; pass < 3 && rowTitled(decor, "Trips") == null; pass++) {
            decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            android.view.View expand = decor.findViewById(R.id.expand_button);
            if (rowTitled(decor, "Trips") == null && expand != null) {
                expand.performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.view.View row = rowTitled(decor, "Trips");
        assertNotNull(row);
        // Clicking the row's select frame picks Trips as the target. The screen then finishes, and
        // the map's FolderChild record names Trips as its parent.
        row.findViewById(R.id.select_item_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mover.isFinishing());
        assertEquals(trips.folderId, com.Allabex.Model.DatabaseHelper.getForId(com.Allabex.Model.FolderChild.class, map.mapId).parentFolderId);
    }

    /**
     * Builds an in-memory zip with one entry per file, named by file name only. The try block
     * closes the ZipOutputStream, which writes the zip's central directory before the bytes are
     * taken.
     */
    private static byte[] zipOf(File... files) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                zip.write(java.nio.file.Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void progressPastTheEndClearsTheRowsPauseIconAndAClosedListHearsNoMore() throws Exception {
        MapListFragment list = mapList();
        Map map = importAt("Busy", 10.0, 50.01);
        // An ImportJob record for the map gives its row the progress views that the broadcasts
        // below update.
        com.Allabex.Model.DatabaseHelper.create(new com.Allabex.Model.ImportJob(map));
        list.updateAdapterFromDatabase();
        android.support.v7.widget.RecyclerView view = list.getView().findViewById(R.id.list);
        MapItemViewHolder row = (MapItemViewHolder) view.getChildViewHolder(FeatureTestSupport.row(view, "Busy"));
        android.support.v4.content.LocalBroadcastManager broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(list.getContext());
        // A value of 50 must show the pause icon, and 101, past the end, must clear it. The
        // assertion compares the icon's presence with value == 50 on each round.
        for (int value : new int[]{50, 101}) {
            broadcasts.sendBroadcastSync(new Intent(com.Allabex.UI.ProgressReceiver.IN_PROGRESS)
                    .putExtra(com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID, map.mapId).putExtra(com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE, value));
            assertEquals(value == 50, row.pauseImage.getDrawable() != null);
        }
        assertEquals(android.view.View.INVISIBLE, row.conversionProgress.getVisibility());

        // Removes the fragment synchronously. A further broadcast of 50 must then leave the row's
        // progress bar invisible.
        list.getFragmentManager().beginTransaction().remove(list).commitNow();
        broadcasts.sendBroadcastSync(new Intent(com.Allabex.UI.ProgressReceiver.IN_PROGRESS)
                .putExtra(com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID, map.mapId).putExtra(com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE, 50));
        assertEquals(android.view.View.INVISIBLE, row.conversionProgress.getVisibility());
    }

    @Test
    public void tappingADownloadingMapPausesItAndTappingAgainResumesFromWhereItStopped() throws Exception {
        MapListFragment list = mapList();
        File dir = java.nio.file.Files.createTempDirectory("slow").toFile();
        File jpg = TestMaps.writeGeoreferencedImage(dir, "Slow", "jpg", TestMaps.WIDTH, TestMaps.HEIGHT,
                TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);
        // 3 << 20 is 3,145,728 bytes of seeded random data. It barely compresses, so the zip stays
        // about 3 MB and the slow server needs many chunks to send it. The fixed seed makes every
        // run the same.
        File pad = new File(dir, "pad.bin");
        byte[] noise = new byte[3 << 20];
        new java.util.Random(1).nextBytes(noise);
        java.nio.file.Files.write(pad.toPath(), noise);
        byte[] zip = zipOf(jpg, new File(dir, "Slow.ref"), pad);
        // One-element arrays let the handler lambda, which runs on server threads, read a flag
        // that the test flips and record the Range header it received.
        final boolean[] fast = {false};
        final String[] range = {null};
        // Port 0 lets the system pick a free loopback port, which is read back when the URL is
        // built.
        server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String r = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (r != null) {
                range[0] = r;
                // Takes the start offset from a header such as bytes=1048576- (giving 1048576). It
                // answers 206 with a Content-Range of from to length minus 1, and a body of length
                // minus from. Without a Range header it answers 200 with the whole zip.
                from = Integer.parseInt(r.replaceAll("bytes=(\\d+)-.*", "$1"));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            }
            exchange.sendResponseHeaders(r != null ? 206 : 200, zip.length - from);
            try (java.io.OutputStream os = exchange.getResponseBody()) {
                // Sends 64 KiB chunks. While the flag is unset it sleeps 100 ms after each one, so
                // about 49 chunks take roughly five seconds, which leaves time to pause
                // mid-download.
                for (int at = from; at < zip.length; at += 65536) {
                    os.write(zip, at, Math.min(65536, zip.length - at));
                    os.flush();
                    if (!fast[0]) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        // A cached pool lets the resumed request be served while the first handler may still be in
        // its loop.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/Slow.zip";
        // The import creates the map and its download job. Adding the map to the root folder makes
        // it appear in the list. After 800 ms of processing, the job must be in the downloading
        // state.
        Map map = com.Allabex.FileImportManager.importMapFromUri(android.net.Uri.parse(url), null);
        MapFolder.getMapListRootFolder().addChild(map);
        com.Allabex.JobProcessor.JobProcessor.instance().process();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.Allabex.Model.ImportJob.EJobState.eJobStateDownloading, com.Allabex.Model.ImportJob.getJobForId(map.mapId).state);

        list.updateAdapterFromDatabase();
        MapListRecyclerAdapter adapter = adapter(list);
        // Finds the map's adapter position, with the last match winning. It stays -1 if the map is
        // not listed.
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Map && ((Map) adapter.getItem(i)).mapId.equals(map.mapId)) {
                position = i;
            }
        }
        // Runs main-thread tasks that fall due within the next second before the tap is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Tapping the downloading row pauses it, and once the jobs have run the job must be
        // stopped.
        list.onItemClicked(position, null);
        TestMaps.runJobs();
        assertEquals(com.Allabex.Model.ImportJob.EJobState.eJobStateDownloadStopped, com.Allabex.Model.ImportJob.getJobForId(map.mapId).state);

        // Turns off throttling so the resumed transfer finishes quickly.
        fast[0] = true;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        list.onItemClicked(position, null);
        TestMaps.runJobs();

        // The server must have seen a Range header that does not start at byte 0. This shows the
        // second download continued from where the first stopped, and the map ends up ready to
        // view.
        assertNotNull(range[0]);
        assertFalse(range[0], range[0].startsWith("bytes=0-"));
        assertTrue(Map.getMapById(map.mapId).isReadyToView());
    }
}
