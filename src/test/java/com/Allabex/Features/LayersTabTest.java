/*
 * Robolectric tests of the layers tab and the screens it leads to. They cover adding a layer,
 * selecting and deleting placemarks, hiding and showing a layer, and linking a layer and a map
 * from either side. They also cover opening a placemark after the app was launched with a file,
 * and a map's feature list handing a tapped placemark back as its result. Each test starts from
 * the main screen with the layers tab open and builds its data through FeatureTestSupport.
 * Outcomes are then read from the model classes, such as PlacemarkFolder and MapLayer, and not
 * only from the screen.
 */
package com.Allabex.Features;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.Allabex.Features.Layers.FeatureListFragment;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens here are built with Robolectric, and results, menus and dialogs are driven through their
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LayersTabTest {

    /**
     * Adding a layer must raise the root layer count by one and show its title. The second half
     * checks that a removed list no longer follows an import's progress.
     */
    @Test
    public void addLayerFromTheLayersTabListsIt() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureListFragment layers = FeatureTestSupport.layersFragment(root);

        // The count is taken before adding, so the check holds whatever root layers exist at the
        // start.
        int before = PlacemarkFolder.getAllRootLayers().size();
        FeatureTestSupport.addLayer(root, layers, "Wells");

        assertEquals(before + 1, PlacemarkFolder.getAllRootLayers().size());
        assertNotNull(FeatureTestSupport.rootLayer("Wells"));
        assertTrue(FeatureTestSupport.texts(root).contains("Wells"));

        // a closed list's rows hear no more of a running import's progress
        com.Allabex.Model.ImportJob job = new com.Allabex.Model.ImportJob();
        // The import job reuses the layer's folder id as its id, which links the job to the Wells
        // row.
        job.id = FeatureTestSupport.rootLayer("Wells").folderId;
        job.importJobType = com.Allabex.Model.ImportJob.EImportJobType.eDataImportJob;
        job.state = com.Allabex.Model.ImportJob.EJobState.eJobStateProcessing;
        com.Allabex.Model.DatabaseHelper.create(job);
        android.support.v4.content.LocalBroadcastManager broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(root);
        // sendBroadcastSync runs the receivers before it returns, so the row has been updated
        // before its progress bar is looked up.
        broadcasts.sendBroadcastSync(new android.content.Intent(com.Allabex.JobProcessor.JobProcessor.UPDATE_LIST_ITEMS));
        android.widget.ProgressBar bar = FeatureTestSupport.row(layers.getView().findViewById(R.id.list), "Wells").findViewById(R.id.import_progress);
        // The bar is kept across the removal so its value can be compared after the next
        // broadcast.
        int progress = bar.getProgress();
        // commitNow removes the fragment at once, so the removal is complete before the progress
        // broadcast below.
        root.getSupportFragmentManager().beginTransaction().remove(layers).commitNow();
        // A progress of 40 for the same job id is sent after removal, and the kept bar must still
        // show the value noted before.
        broadcasts.sendBroadcastSync(new android.content.Intent(com.Allabex.UI.ProgressReceiver.IN_PROGRESS)
                .putExtra(com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID, FeatureTestSupport.rootLayer("Wells").folderId).putExtra(com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE, 40));
        assertEquals(progress, bar.getProgress());
    }

    /**
     * The placemark checks run at the layer's level and the visibility checks at the root, with
     * each model read after its action.
     */
    @Test
    public void placemarksPickedTogetherAreDeletedAndALayerIsHiddenAndShownAgain() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureListFragment layers = FeatureTestSupport.layersFragment(root);
        FeatureTestSupport.addLayer(root, layers, "Wells");
        PlacemarkFolder wells = FeatureTestSupport.rootLayer("Wells");
        FeatureTestSupport.addPlacemark(root, wells, 46.5, 7.25, "North well");
        FeatureTestSupport.addPlacemark(root, wells, 46.6, 7.35, "South well");
        FeatureTestSupport.addPlacemark(root, wells, 46.7, 7.45, "Dry well");
        android.support.v7.widget.RecyclerView list = layers.getView().findViewById(R.id.list);

        FeatureTestSupport.row(list, "Wells").performClick();
        // A long click starts selection with North well; the plain click that follows on Dry well
        // is expected to add it to the selection.
        FeatureTestSupport.row(list, "North well").performLongClick();
        FeatureTestSupport.row(list, "Dry well").performClick();
        // delete_items on the action mode's menu raises a confirmation dialog, whose positive
        // button is clicked next.
        FeatureTestSupport.actionMode(layers).getMenu().performIdentifierAction(R.id.delete_items, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals(1, wells.getPlacemarks().size());
        assertEquals("South well", wells.getPlacemarks().get(0).title);

        // onBackButton returns the list to the root level, where the Wells row is long-clicked.
        layers.onBackButton();
        FeatureTestSupport.row(list, "Wells").performLongClick();
        FeatureTestSupport.actionMode(layers).getMenu().performIdentifierAction(R.id.toggle_visible, 0);
        // refresh reloads the folder before isVisible is read, and the layer's remaining placemark
        // must follow the layer's visibility.
        wells.refresh();
        assertFalse(wells.isVisible);
        assertFalse(wells.getPlacemarks().get(0).isVisible());
        FeatureTestSupport.row(list, "Wells").performLongClick();
        // The same toggle run a second time must make both the layer and its placemark visible
        // again.
        FeatureTestSupport.actionMode(layers).getMenu().performIdentifierAction(R.id.toggle_visible, 0);
        wells.refresh();
        assertTrue(wells.isVisible);
        assertTrue(wells.getPlacemarks().get(0).isVisible());
    }

    /**
     * Links from the map side: ticking Wells in the link-layers screen reached from a map's
     * feature list must give the layer exactly that one map.
     */
    @Test
    public void layerTickedInTheMapsLinkListIsLinkedToTheMap() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder wells = FeatureTestSupport.rootLayer("Wells");
        // The first stored map is used, so the test assumes at least one map exists at the start.
        com.Allabex.Model.Map map = com.Allabex.Model.Map.getAllMaps().get(0);

        android.content.Intent intent = new android.content.Intent(root, com.Allabex.Features.Layers.FeatureListActivity.class);
        intent.putExtra("MAP_ID", map.mapId);
        com.Allabex.Features.Layers.FeatureListActivity list = org.robolectric.Robolectric
                .buildActivity(com.Allabex.Features.Layers.FeatureListActivity.class, intent).setup().get();
        shadowOf(list).clickMenuItem(R.id.link_layers);
        com.Allabex.Features.Layers.LinkLayer.LinkLayersActivity link =
                FeatureTestSupport.follow(list, com.Allabex.Features.Layers.LinkLayer.LinkLayersActivity.class).get();
        // The list is found by searching under the content view with SelectFeatureTest's helper,
        // not by an id.
        android.support.v7.widget.RecyclerView tree = SelectFeatureTest.findRecycler(link.findViewById(android.R.id.content));
        FeatureTestSupport.row(tree, "Wells").findViewById(R.id.layer_linked_checkbox).performClick();
        // The link is checked after accept_button, and the screen must be finishing at that point.
        shadowOf(link).clickMenuItem(R.id.accept_button);

        assertTrue(link.isFinishing());
        List<com.Allabex.Model.Map> linked = com.Allabex.Model.MapLayer.getMapsForLayer(wells);
        assertEquals(1, linked.size());
        assertEquals(map.mapId, linked.get(0).mapId);
    }

    /**
     * Links from the layer side: the layer screen opens the maps screen, and ticking the map there
     * must link it to the layer.
     */
    @Test
    public void mapTickedFromTheLayersScreenGetsTheLayerLinked() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder wells = FeatureTestSupport.rootLayer("Wells");
        com.Allabex.Model.Map map = com.Allabex.Model.Map.getAllMaps().get(0);

        android.content.Intent intent = new android.content.Intent(root, com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity.class);
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        ids.add(wells.folderId.toString());
        // The layer screen takes its folder ids as a list of strings, here a list of one.
        intent.putStringArrayListExtra("PLACEMARK_FOLDER_ID_LIST", ids);
        com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity layerScreen = org.robolectric.Robolectric
                .buildActivity(com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity.class, intent).setup().get();
        layerScreen.findViewById(R.id.edit_linked_maps_button).performClick();
        com.Allabex.Features.Layers.LinkLayer.LinkMapsActivity link =
                FeatureTestSupport.follow(layerScreen, com.Allabex.Features.Layers.LinkLayer.LinkMapsActivity.class).get();
        android.support.v7.widget.RecyclerView tree = SelectFeatureTest.findRecycler(link.findViewById(android.R.id.content));
        FeatureTestSupport.row(tree, map.title).findViewById(R.id.layer_linked_checkbox).performClick();
        shadowOf(link).clickMenuItem(R.id.accept_button);
        assertTrue(link.isFinishing());
        // Robolectric does not deliver the link screen's result on its own, so it is handed to the
        // layer screen by hand before MapLayer is read.
        shadowOf(layerScreen).receiveResult(link.getIntent(), shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());

        List<com.Allabex.Model.Map> linked = com.Allabex.Model.MapLayer.getMapsForLayer(wells);
        assertEquals(1, linked.size());
        assertEquals(map.mapId, linked.get(0).mapId);
    }

    /**
     * After the app is launched with a file path, tapping a placemark in the layers tab must start
     * the feature editor and leave the main screen open.
     */
    @Test
    public void afterAFileWasOpenedWithTheAppTheLayersTabOpensATappedPlacemarkInTheEditor() throws Exception {
        // A georeferenced PNG with TestMaps' size and bounds is written to a fresh temporary
        // directory.
        java.io.File png = com.Allabex.TestMaps.writeGeoreferencedPng(java.nio.file.Files.createTempDirectory("open").toFile(), "Opened",
                com.Allabex.TestMaps.WIDTH, com.Allabex.TestMaps.HEIGHT, com.Allabex.TestMaps.WEST, com.Allabex.TestMaps.NORTH,
                com.Allabex.TestMaps.EAST, com.Allabex.TestMaps.SOUTH);
        // the main screen is created with the OPEN_MAP intent and the opened map's MAP_ID
        RootViewActivity root = FeatureTestSupport.selectLayersTab((RootViewActivity) Start.launch(png.getAbsolutePath()));
        FeatureListFragment layers = FeatureTestSupport.layersFragment(root);
        FeatureTestSupport.addLayer(root, layers, "Wells");
        FeatureTestSupport.addPlacemark(root, FeatureTestSupport.rootLayer("Wells"), 46.5, 7.25, "North well");
        android.support.v7.widget.RecyclerView list = layers.getView().findViewById(R.id.list);

        FeatureTestSupport.row(list, "Wells").performClick();
        FeatureTestSupport.row(list, "North well").performClick();

        assertFalse(root.isFinishing());
        // The last step looks up the EditFeatureActivity started from the main screen, and no
        // assertion follows it.
        FeatureTestSupport.follow(root, com.Allabex.Features.EditFeatureUI.EditFeatureActivity.class);
    }

    /**
     * A feature list opened with a MAP_ID returns a tapped placemark: it finishes with RESULT_OK
     * and puts the placemark's id under SELECTED_FEATURE_ID.
     */
    @Test
    public void featureListOfAMapHandsTheTappedPlacemarkBack() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        com.Allabex.Model.Map map = com.Allabex.Model.Map.getAllMaps().get(0);
        // The new placemark goes into the map's first linked layer, so the test needs the map to
        // have one.
        PlacemarkFolder layer = com.Allabex.Model.MapLayer.getLayersForMap(map).get(0);
        com.Allabex.Model.Placemark spot = FeatureTestSupport.addPlacemark(root, layer, 55.023, 58.465, "Spring");

        android.content.Intent intent = new android.content.Intent(root, com.Allabex.Features.Layers.FeatureListActivity.class);
        intent.putExtra("MAP_ID", map.mapId);
        com.Allabex.Features.Layers.FeatureListActivity list = org.robolectric.Robolectric
                .buildActivity(com.Allabex.Features.Layers.FeatureListActivity.class, intent).setup().get();
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.list);
        // The layer row is tapped first to show its placemarks, and then the Spring row is tapped.
        FeatureTestSupport.row(rows, layer.title).performClick();
        FeatureTestSupport.row(rows, "Spring").performClick();

        assertTrue(list.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(spot.geometryFeatureId, shadowOf(list).getResultIntent().getSerializableExtra("SELECTED_FEATURE_ID"));
    }
}
