package com.Allabex.Features;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity;
import com.Allabex.Features.Lines.StyleSettingsActivity;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StyleSettingsTest {

    @Test
    public void lineColourPickedForALayerBecomesItsStyleAndOffersToRestyleItsFeatures() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Trails");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Trails");

        Intent intent = new Intent(root, EditLayerActivity.class);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(layer.folderId.toString());
        intent.putStringArrayListExtra("PLACEMARK_FOLDER_ID_LIST", ids);
        EditLayerActivity layerScreen = Robolectric.buildActivity(EditLayerActivity.class, intent).setup().get();
        layerScreen.findViewById(R.id.tracks_lines_view).performClick();
        StyleSettingsActivity style = FeatureTestSupport.follow(layerScreen, StyleSettingsActivity.class).get();
        style.findViewById(R.id.stroke_color_picker).performClick();
        ColorPickerActivity colours = FeatureTestSupport.follow(style, ColorPickerActivity.class).get();
        ListView list = colours.findViewById(android.R.id.list);
        String blue = root.getString(R.string.blue);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.colorName);
            if (blue.equals(name.getText().toString())) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        shadowOf(style).receiveResult(colours.getIntent(), shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
        style.onBackPressed();
        shadowOf(layerScreen).receiveResult(style.getIntent(), shadowOf(style).getResultCode(), shadowOf(style).getResultIntent());

        layer.refresh();
        assertEquals(MapFeatureGeometry.BLUE_COLOR, layer.lineColorString);
        assertEquals(root.getString(R.string.apply_to_all_features_title),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
