/*
 * Checks that SelectFeatureActivity, opened for placemarks on one map, returns the placemark
 * picked in its layer tree. The test adds a placemark to the first layer of the first map and
 * opens the picker with that map's id. It expands the layer row and taps the placemark row, then
 * unpacks SelectFeatureResults from the result intent. findRecycler is shared with other tests to
 * reach a RecyclerView nested in any view tree.
 */
package com.Allabex.Features;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.Allabex.Features.SelectFeatureUI.SelectFeatureActivity;
import com.Allabex.Features.SelectFeatureUI.SelectFeatureFragment;
import com.Allabex.Features.SelectFeatureUI.SelectFeatureResults;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectFeatureTest {

    @Test
    public void placemarkPickedFromTheMapsLayerTreeIsHandedBack() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        // Relies on at least one map existing once the layers tab is open; get(0) throws on an
        // empty list.
        Map map = Map.getAllMaps().get(0);
        PlacemarkFolder layer = MapLayer.getLayersForMap(map).get(0);
        Placemark spring = FeatureTestSupport.addPlacemark(root, layer, 46.5, 7.25, "Spring");

        // As navigation's "choose a placemark" opens it.
        Intent intent = new Intent(root, SelectFeatureActivity.class);
        intent.putExtra("MAP_ID", map.mapId);
        intent.putExtra(SelectFeatureFragment.SELECT_PLACEMARKS, true);
        SelectFeatureActivity picker = Robolectric.buildActivity(SelectFeatureActivity.class, intent).setup().get();
        RecyclerView tree = findRecycler(picker.findViewById(android.R.id.content));
        // The layer's children are only present in the tree after its expand button is clicked, so
        // the Spring row can only be found after this.
        FeatureTestSupport.row(tree, layer.title).findViewById(R.id.expand_button).performClick();
        FeatureTestSupport.row(tree, "Spring").findViewById(R.id.select_item_layout).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        SelectFeatureResults results = shadowOf(picker).getResultIntent().getParcelableExtra(SelectFeatureFragment.SELECTED_ITEMS_LIST);
        assertEquals(1, results.getAllItems().size());
        // Each result is a pair of the feature id and its folder item type; one placemark was
        // picked, so there is exactly one pair.
        assertEquals(spring.geometryFeatureId, results.getAllItems().get(0).getFirst());
        assertEquals(FolderItem.EFolderItemType.eFolderItemPlacemark, results.getAllItems().get(0).getSecond());
    }

    /**
     * Depth-first search that returns the view itself when it is a RecyclerView, otherwise the
     * first one found among its children in order, or null when the tree holds none.
     */
    static RecyclerView findRecycler(android.view.View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
