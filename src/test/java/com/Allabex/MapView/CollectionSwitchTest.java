/*
 * Robolectric tests for moving between maps of one collection while viewing: tapping the
 * collection inset, following the GPS past a map's edge, and pinching out beyond the whole map.
 * Maps are PNGs imported through TestMaps and moved into a folder flagged as a collection.
 * MapViewing starts with the test map, opens a ViewMapActivity, feeds locations, and is reset
 * after each test. Each test then checks which map the viewer shows and the map point it is
 * centred on, in that map's own pixel coordinates.
 */
package com.Allabex.MapView;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Location.MapPoint;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.R;
import com.Allabex.TestMaps;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CollectionSwitchTest {

    @After
    public void tearDown() {
        MapViewing.reset();
    }

    /** A map of the test map's size in pixels over the given extent, imported as the map list does. */
    private static Map importMap(String name, double west, double north, double east, double south) throws Exception {
        File folder = Files.createTempDirectory(name).toFile();
        return TestMaps.importFile(TestMaps.writeGeoreferencedPng(folder, name, TestMaps.WIDTH, TestMaps.HEIGHT, west, north, east, south));
    }

    /** A collection as the map store delivers one: a folder flagged as a collection; the maps are moved into it as the map list's move does. */
    private static void inACollection(Map... maps) {
        MapFolder collection = (MapFolder) MapFolder.getMapListRootFolder().createNewSubFolder("Valley");
        // The flag is set on the object and saved with update, so the folder is stored as a
        // collection rather than a plain folder.
        collection.isCollection = true;
        collection.update();
        for (Map map : maps) {
            FolderChild.moveItem(map.mapId, collection.folderId, FolderItem.EFolderItemType.eFolderItemMap, false);
        }
    }

    /** The test map (west) and a map of the same size just east of it, both in one collection. */
    private static Map[] westAndEastInACollection() throws Exception {
        Map west = MapViewing.startWithTestMap();
        // East's west edge is the test map's east edge and it is as wide again, over the same
        // north-south range, so the two maps lie side by side and touch.
        Map east = importMap("East", TestMaps.EAST, TestMaps.NORTH, 2 * TestMaps.EAST - TestMaps.WEST, TestMaps.SOUTH);
        inACollection(west, east);
        return new Map[]{west, east};
    }

    @Test
    public void tappingTheInsetOnTheNeighbouringMapOpensItThere() throws Exception {
        Map[] maps = westAndEastInACollection();
        ViewMapActivity viewer = MapViewing.open(maps[0]);
        // The inset must be showing for a map that is in a collection.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.inset_view).getVisibility());

        // The inset spans both maps: three quarters across and half way down is the east map's centre.
        View inset = viewer.findViewById(R.id.collection_inset);
        // Coordinates are measured inside the padding, so 0.75 and 0.5 are fractions of the
        // content area.
        float x = inset.getPaddingLeft() + 0.75f * (inset.getWidth() - inset.getPaddingLeft() - inset.getPaddingRight());
        float y = inset.getPaddingTop() + 0.5f * (inset.getHeight() - inset.getPaddingTop() - inset.getPaddingBottom());
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        inset.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        inset.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Start.settle();

        // The viewer must now show East, title included, centred where the tap landed.
        assertEquals(maps[1].mapId, viewer.getMap().mapId);
        assertEquals("East", viewer.getSupportActionBar().getTitle().toString());
        MapPoint centre = viewer.getMapView().getLastMapPoint();
        assertEquals(200, centre.x, 0.5);
        assertEquals(100, centre.y, 0.5);
    }

    @Test
    public void followingTheGpsOffTheMapSwitchesToTheNeighbourAndKeepsFollowing() throws Exception {
        Map[] maps = westAndEastInACollection();
        ViewMapActivity viewer = MapViewing.open(maps[0]);
        // The first fix is on the west map; the GPS button turns following on before the next fix
        // is fed.
        MapViewing.feed(50.005, 10.015, 5f);
        viewer.findViewById(R.id.gpsViewModeButton).performClick();

        // This fix lies east of the first, past the test map, so following must load East rather
        // than stop at the edge.
        MapViewing.feed(50.0025, 10.025, 5f);
        assertEquals(maps[1].mapId, viewer.getMap().mapId);
        // A quarter across and three quarters down the east map.
        MapPoint centre = viewer.getMapView().getLastMapPoint();
        assertEquals(100, centre.x, 0.5);
        assertEquals(150, centre.y, 0.5);

        // A further fix on East must move the centre without another switch, which shows that
        // following stays on after the switch.
        MapViewing.feed(50.0075, 10.035, 5f);
        centre = viewer.getMapView().getLastMapPoint();
        assertEquals(300, centre.x, 0.5);
        assertEquals(50, centre.y, 0.5);
    }

    @Test
    public void pinchingPastTheWholeMapOpensTheCoarserMapAroundIt() throws Exception {
        Map detailed = MapViewing.startWithTestMap();
        // Four times the test map's extent in each direction, over as many pixels.
        Map region = importMap("Region", 9.98, 50.03, 10.06, 49.99);
        inACollection(detailed, region);
        ViewMapActivity viewer = MapViewing.open(detailed);

        // Pinching out on the GL view beyond the whole detailed map must switch to Region, the
        // larger map in the same collection.
        PinchZoomTest.pinch(viewer.GetGLRootView(), 600, 560, 200);
        assertEquals(region.mapId, viewer.getMap().mapId);
        // The centre of the test map, on the region's map.
        MapPoint centre = viewer.getMapView().getLastMapPoint();
        assertEquals(150, centre.x, 0.5);
        assertEquals(125, centre.y, 0.5);
    }
}
