/*
 * Exercises two layer operations on the Layers tab end to end: locking a layer from its details
 * screen, and moving a placemark into another layer through the move screen. Each test builds its
 * own layers and placemark through FeatureTestSupport and drives long presses and action-mode menu
 * items on the list. It then follows the screens those items start from the main screen and checks
 * the stored model objects afterwards.
 */
package com.Allabex.Features;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.Switch;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity;
import com.Allabex.Features.Layers.FeatureListFragment;
import com.Allabex.Folders.MoveItemActivity;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayerLockAndMoveTest {

    @Test
    public void lockedLayerKeepsItsPlacemarksReadOnlyAndCannotBeDeleted() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureListFragment layers = FeatureTestSupport.layersFragment(root);
        FeatureTestSupport.addLayer(root, layers, "Wells");
        PlacemarkFolder wells = FeatureTestSupport.rootLayer("Wells");
        Placemark well = FeatureTestSupport.addPlacemark(root, wells, 46.5, 7.25, "North well");
        RecyclerView list = layers.getView().findViewById(R.id.list);

        // Long press, Details: the layer's screen, and its lock switch.
        FeatureTestSupport.row(list, "Wells").performLongClick();
        ActionMode mode = FeatureTestSupport.actionMode(layers);
        mode.getMenu().performIdentifierAction(R.id.details, 0);
        EditLayerActivity layerScreen = FeatureTestSupport.follow(root, EditLayerActivity.class).get();
        Switch lock = layerScreen.findViewById(R.id.locked_layer_switch);
        assertTrue(lock.isShown());
        lock.performClick();
        // refresh reloads wells, so its locked field shows what the switch stored rather than the
        // value read when the layer was fetched.
        wells.refresh();
        assertTrue(wells.locked);
        // Once locked, the layer screen disables the title field.
        assertFalse(layerScreen.findViewById(R.id.title).isEnabled());

        // A freshly opened editor for the layer's placemark shows the locked-layer warning and
        // keeps the title disabled.
        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, well.geometryFeatureId).get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.locked_layer_warning).getVisibility());
        assertFalse(editor.findViewById(R.id.title).isEnabled());

        FeatureTestSupport.row(list, "Wells").performLongClick();
        mode = FeatureTestSupport.actionMode(layers);
        // invalidate makes the action mode prepare its menu again, so Delete reflects the lock
        // before its enabled state is read.
        mode.invalidate();
        assertFalse(mode.getMenu().findItem(R.id.delete_items).isEnabled());
    }

    @Test
    public void placemarkMovedToAnotherLayerLeavesTheFirst() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureListFragment layers = FeatureTestSupport.layersFragment(root);
        FeatureTestSupport.addLayer(root, layers, "Wells");
        FeatureTestSupport.addLayer(root, layers, "Ponds");
        PlacemarkFolder wells = FeatureTestSupport.rootLayer("Wells");
        PlacemarkFolder ponds = FeatureTestSupport.rootLayer("Ponds");
        Placemark well = FeatureTestSupport.addPlacemark(root, wells, 46.5, 7.25, "North well");
        RecyclerView list = layers.getView().findViewById(R.id.list);

        // Into the layer, long press the placemark, Move.
        FeatureTestSupport.row(list, "Wells").performClick();
        FeatureTestSupport.row(list, "North well").performLongClick();
        FeatureTestSupport.actionMode(layers).getMenu().performIdentifierAction(R.id.moveToFolder, 0);
        MoveItemActivity move = FeatureTestSupport.follow(root, MoveItemActivity.class).get();
        // The move screen's list is given time to fill before the Ponds row is looked up in its
        // first RecyclerView.
        Start.settle();
        View pondsRow = FeatureTestSupport.row(FeatureTestSupport.first(move.findViewById(R.id.move_items_content), RecyclerView.class), "Ponds");
        pondsRow.findViewById(R.id.select_item_frame).performClick();
        // Picking the target opens a dialog; its negative button is taken, and the asserts below
        // show that the move still happens.
        AlertDialog restyle = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        restyle.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.settle();

        assertTrue(move.isFinishing());
        // The placemark must leave Wells completely, not be copied, and Ponds must hold just that
        // one placemark.
        assertEquals(0, wells.getPlacemarks().size());
        assertEquals(1, ponds.getPlacemarks().size());
        assertEquals("North well", ponds.getPlacemarks().get(0).title);
    }
}
