/*
 * Checks the stroke colour a layer's style screens set and what applying it to all features does.
 * A test opens EditLayerActivity for one layer and taps its lines or areas row to open
 * StyleSettingsActivity. From there it opens ColorPickerActivity, picks a colour by its shown name
 * and relays the results back by hand. The first test reads the layer's stored line colour; the
 * second confirms applying an area colour to all features and checks that a line keeps its own
 * colour.
 */
package com.Allabex.Features;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity;
import com.Allabex.Features.Lines.StyleSettingsActivity;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapViewing;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.Utilities.ColorPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StyleSettingsTest {

    @Test
    public void lineColourPickedForALayerBecomesItsStyleAndOffersToRestyleItsFeatures() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Trails");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Trails");

        EditLayerActivity layerScreen = openLayerScreen(root, layer);
        pickStrokeColour(layerScreen, R.id.tracks_lines_view, root.getString(R.string.blue));

        // The layer object was loaded before the style was picked, so it is refreshed to read the
        // colour now stored.
        layer.refresh();
        assertEquals(MapFeatureGeometry.BLUE_COLOR, layer.lineColorString);
        // Picking a colour also offers, through a dialog, to restyle the layer's existing
        // features.
        assertEquals(root.getString(R.string.apply_to_all_features_title),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void areaStyleAppliedToAllFeaturesLeavesTheLinesTheirOwnColour() {
        Map map = MapViewing.startWithTestMap();
        PlacemarkFolder layer = PlacemarkFolder.getOrCreateActiveLayerForMap(map);
        MapFeatureGeometry line = new MapFeatureGeometry();
        line.geometryType = GeometryFeature.EGeometryFeatureType.eLine;
        line = MapFeatureGeometry.createLine(line, map, Arrays.asList(new MapPoint(10, 10), new MapPoint(50, 50)), layer, true);
        // The line gets a red colour of its own and is saved, so it differs from the blue about to
        // be set for the layer's areas.
        line.colorString = MapFeatureGeometry.RED_COLOR;
        line.update();

        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        EditLayerActivity layerScreen = openLayerScreen(app, layer);
        pickStrokeColour(layerScreen, R.id.areas_view, app.getString(R.string.blue));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        standin.Start.settle();

        // Reloaded from the database: applying an area style must leave a line's colour at red.
        assertEquals(MapFeatureGeometry.RED_COLOR, DatabaseHelper.getForId(MapFeatureGeometry.class, line.geometryFeatureId).colorString);
    }

    private static EditLayerActivity openLayerScreen(android.content.Context from, PlacemarkFolder layer) {
        // The screen takes a list of folder ids as strings; here it holds the one layer.
        Intent intent = new Intent(from, EditLayerActivity.class);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(layer.folderId.toString());
        intent.putStringArrayListExtra("PLACEMARK_FOLDER_ID_LIST", ids);
        return Robolectric.buildActivity(EditLayerActivity.class, intent).setup().get();
    }

    /** The layer's line or area style screen: a stroke colour picked by name, and back. */
    private static void pickStrokeColour(EditLayerActivity layerScreen, int styleRow, String colourName) {
        // Tapping the lines or areas row starts the style screen, which follow then builds.
        layerScreen.findViewById(styleRow).performClick();
        StyleSettingsActivity style = FeatureTestSupport.follow(layerScreen, StyleSettingsActivity.class).get();
        style.findViewById(R.id.stroke_color_picker).performClick();
        ColorPickerActivity colours = FeatureTestSupport.follow(style, ColorPickerActivity.class).get();
        ListView list = colours.findViewById(android.R.id.list);
        // Each row is built with getView to read its name, because the ListView is never laid out
        // and has no child views. If no row matches, nothing is clicked and the picker's result is
        // relayed as it stands.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.colorName);
            if (colourName.equals(name.getText().toString())) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        // Robolectric does not deliver one activity's result to another, so the picker's result
        // code and intent are handed to the style screen by hand.
        shadowOf(style).receiveResult(colours.getIntent(), shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
        // Going back is what makes the style screen set its result, which is then relayed the same
        // way to the layer screen.
        style.onBackPressed();
        shadowOf(layerScreen).receiveResult(style.getIntent(), shadowOf(style).getResultCode(), shadowOf(style).getResultIntent());
    }
}
