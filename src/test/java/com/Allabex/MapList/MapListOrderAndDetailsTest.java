/*
 * Robolectric tests that drive the map list fragment and the map details screen through their own
 * controls: the sort popup, the add-menu buttons, the long-click action mode and the details menu
 * items. Each test gets the fragment from mapList(), which clicks past the introduction and
 * searches the root activity's fragments, and then imports generated georeferenced JPEGs through
 * TestMaps. After each change to the database, the tests call updateAdapterFromDatabase before
 * they read the adapter. Deletions finish asynchronously, so the tests poll the main looper until
 * the map lookup returns null, and tearDown calls TestMaps.reset after every test.
 */
package com.Allabex.MapList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapListOrderAndDetailsTest {

    @After
    public void tearDown() {
        TestMaps.reset();
    }

    @Test
    public void sortMenuPutsTheNewestMapFirstByDateAndTheLargestFirstByStorage() throws Exception {
        MapListFragment list = mapList();
        // Big is 800 by 400 pixels and is imported first; Small is 100 by 50 and is imported after
        // the clock moves on. Date order must therefore give Small before Big, and storage order
        // must give Big before Small, so the test proves that the two sort entries really differ.
        importMap("Big", 800, 400);
        // an hour later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        importMap("Small", 100, 50);
        // Refresh the adapter so that it holds both imported maps before any sort is applied.
        list.updateAdapterFromDatabase();

        sortBy(list, R.id.sort_by_date);
        List<String> byDate = titles(list);
        sortBy(list, R.id.sort_by_storage_used);
        List<String> byStorage = titles(list);

        // The list of titles is the failure message, so a wrong order prints the titles as they
        // were actually sorted.
        assertTrue(byDate.toString(), byDate.indexOf("Small") < byDate.indexOf("Big"));
        assertTrue(byStorage.toString(), byStorage.indexOf("Big") < byStorage.indexOf("Small"));
    }

    /**
     * Creates a collection named Valley through the add-collection button's dialog, moves West
     * into it, opens it, and expects only West to be listed and the add-collection button to be
     * hidden.
     */
    @Test
    public void collectionFromTheAddMenuOpensOnItsMapsAndOffersNoCollectionInside() throws Exception {
        MapListFragment list = mapList();
        Map map = importMap("West", 200, 100);
        // The button must be showing at root level; otherwise the GONE check at the end would
        // prove nothing.
        assertNotEquals(View.GONE, list.getView().findViewById(R.id.add_collection_fab_item).getVisibility());
        list.getView().findViewById(R.id.add_collection_fab_item).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching its decor view rather than by an id.
        FeatureTestSupport.findEditText(dialog.getWindow().getDecorView()).setText("Valley");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settle, so that the folder created by the positive button exists before the root
        // folder's items are scanned.
        Start.settle();

        MapFolder valley = null;
        for (FolderItem item : MapFolder.getMapListRootFolder().getFolderItems()) {
            if (item instanceof MapFolder && "Valley".equals(((MapFolder) item).getName())) {
                valley = (MapFolder) item;
            }
        }
        // The add-collection dialog must create a folder flagged as a collection, not a plain
        // folder.
        assertTrue(valley.isCollection);
        // The map is moved in the model directly rather than through the UI, and the adapter is
        // refreshed so that Valley shows up.
        FolderChild.moveItem(map.mapId, valley.folderId, FolderItem.EFolderItemType.eFolderItemMap, false);
        list.updateAdapterFromDatabase();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clicking a folder's row opens it, so from here on the adapter lists Valley's contents.
        list.onItemClicked(positionOf(list, "Valley"), null);
        assertEquals("[West]", titles(list).toString());
        assertEquals(View.GONE, list.getView().findViewById(R.id.add_collection_fab_item).getVisibility());
    }

    @Test
    public void deletingAFolderFromTheListTakesTheMapsInsideWithIt() throws Exception {
        MapListFragment list = mapList();
        Map map = importMap("Inside", 200, 100);
        MapFolder trips = (MapFolder) MapFolder.getMapListRootFolder().createNewSubFolder("Trips");
        FolderChild.moveItem(map.mapId, trips.folderId, FolderItem.EFolderItemType.eFolderItemMap, false);
        list.updateAdapterFromDatabase();

        // A long click starts the contextual action mode. Its menu is not in the view tree, so the
        // private actionMode field is read by reflection to fire the delete item.
        list.onItemLongClicked(positionOf(list, "Trips"), null);
        java.lang.reflect.Field mode = MapListFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((android.view.ActionMode) mode.get(list)).getMenu().performIdentifierAction(R.id.deletemap, 0);
        // Idle the looper so that the confirmation dialog has been shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must end with the count text for 2, meaning the folder and the map inside it
        // are both counted.
        assertTrue(shadowOf(confirm).getMessage().toString(),
                shadowOf(confirm).getMessage().toString().endsWith(list.getString(R.string.delete_maps_confirmation_message, 2)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle and sleep 10 ms per round until the map is gone, for at most 2000 rounds (at least
        // 20 seconds). After a timeout, the assertions below report the failure.
        for (int round = 0; round < 2000 && Map.getMapById(map.mapId) != null; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Start.settle();

        assertNull(Map.getMapById(map.mapId));
        // The folder's own database row must be gone, not just its contents.
        assertNull(com.Allabex.Model.DatabaseHelper.getForId(MapFolder.class, trips.folderId));
        assertTrue(titles(list).toString(), !titles(list).contains("Inside"));
    }

    @Test
    public void mapDetailsStepBackRoundTheListAndADeleteShowsTheItemBefore() throws Exception {
        // Only starts the app; the details screen is then opened on two maps and one folder.
        mapList();
        Map first = importMap("First", 200, 100);
        Map second = importMap("Second", 200, 100);
        MapFolder folder = (MapFolder) MapFolder.getMapListRootFolder().createNewSubFolder("Trips");
        Intent intent = new Intent(com.Allabex.AllabexMaps.getAppContext(), MapDetailsActivity.class);
        intent.putStringArrayListExtra(MapDetailsActivity.MAP_ID_ARRAY, ids(first.mapId.toString(), second.mapId.toString()));
        intent.putStringArrayListExtra(MapDetailsActivity.MAP_FOLDER_ID_ARRAY, ids(folder.folderId.toString()));
        MapDetailsActivity details = Robolectric.buildActivity(MapDetailsActivity.class, intent).setup().get();
        EditText title = details.findViewById(R.id.edit_map_title);
        // The collection switch is hidden while a map is shown and must appear once the folder is
        // shown.
        assertEquals(View.GONE, details.findViewById(R.id.collection_switch).getVisibility());

        // clickMenuItem returns whether the activity handled the item. Previous from the first
        // item, First, wraps round to the last item, the folder Trips, so maps come before
        // folders.
        assertTrue(shadowOf(details).clickMenuItem(R.id.previous));
        assertEquals("Trips", title.getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.collection_switch).getVisibility());
        // One more step back goes from Trips to Second.
        shadowOf(details).clickMenuItem(R.id.previous);
        assertEquals("Second", title.getText().toString());

        // Deletes the item that is currently shown, Second, and waits in the same polling loop as
        // the folder test.
        shadowOf(details).clickMenuItem(R.id.deletemap);
        // the dialog's delete handler is set once it shows
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int round = 0; round < 2000 && Map.getMapById(second.mapId) != null; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Start.settle();

        assertNull(Map.getMapById(second.mapId));
        // After the delete, the screen shows the item before Second, which is First.
        assertEquals("First", title.getText().toString());
    }

    /**
     * Launches the app, confirms the introduction, and treats the second activity in Start.started
     * as the root activity. If no MapListFragment is attached, the test stops with an
     * AssertionError.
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

    /**
     * Each import gets a fresh temporary directory, and every map covers the same TestMaps extent.
     * Only the pixel size, and with it the image size, differs between maps.
     */
    private static Map importMap(String name, int width, int height) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("order").toFile();
        return TestMaps.importFile(TestMaps.writeGeoreferencedImage(dir, name, "jpg", width, height,
                TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH));
    }

    /** The sort button of the list's tool bar row, and the entry of its menu. */
    private static void sortBy(MapListFragment list, int itemId) {
        // The sort button is inside a row of the RecyclerView, and rows only exist after measure
        // and layout. A 480 by 8000 pixel size leaves room to lay out every row.
        RecyclerView view = list.getView().findViewById(R.id.list);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 8000);
        view.findViewById(R.id.sort_by_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener registered on the latest popup is called directly with the menu item for
        // the given id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * Only Map entries are collected and folders are skipped, so indexes in the result are not
     * adapter positions.
     */
    private static List<String> titles(MapListFragment list) {
        MapListRecyclerAdapter adapter = (MapListRecyclerAdapter) ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Map) {
                titles.add(((Map) adapter.getItem(i)).title);
            }
        }
        return titles;
    }

    /**
     * Unlike titles, this matches any item by getTitle, folders included, skips null items, and
     * returns the first matching adapter position.
     */
    private static int positionOf(MapListFragment list, String title) {
        MapListRecyclerAdapter adapter = (MapListRecyclerAdapter) ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && title.equals(adapter.getItem(i).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * Builds a mutable ArrayList, the type that putStringArrayListExtra requires.
     */
    private static ArrayList<String> ids(String... ids) {
        ArrayList<String> list = new ArrayList<>();
        java.util.Collections.addAll(list, ids);
        return list;
    }
}
