/*
 * Checks that the feature editor's location screen hands a placemark's position to an outside maps
 * app and moves the placemark to a typed coordinate. The placemark is saved through the editor by
 * FeatureTestSupport, the editor is reopened on it, and the location screen is started from the
 * editor's details view. The location screen's result is fed back to the editor by hand. After the
 * editor's back press, the stored placemark is read again by its id.
 */
package com.Allabex.Features;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.EditFeatureUI.EditFeatureFragment;
import com.Allabex.Features.EditFeatureUI.EditFeatureLocationActivity;
import com.Allabex.Model.Map;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeatureLocationTest {

    @Test
    public void typedCoordinateMovesThePlacemarkAndOpenInMapsFiresItsGeoIntent() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        Map map = TestMaps.importMap();
        PlacemarkFolder layer = PlacemarkFolder.getOrCreateActiveLayerForMap(map);
        // The start point 50.002, 10.004 and the title Spot are what the geo link checked below
        // must carry.
        Placemark spot = FeatureTestSupport.addPlacemark(root, layer, 50.002, 10.004, "Spot");

        // The editor as the map opens it for the placemark.
        Intent intent = new Intent(root, EditFeatureActivity.class);
        // The editor takes its feature ids as strings, so the UUID is converted before it goes
        // into the list.
        ArrayList<String> ids = new ArrayList<>();
        ids.add(spot.geometryFeatureId.toString());
        intent.putExtra(EditFeatureFragment.FEATURE_ID_TAG_LIST, ids);
        intent.putExtra("MAP_ID", map.mapId);
        EditFeatureActivity editor = Robolectric.buildActivity(EditFeatureActivity.class, intent).setup().get();
        editor.findViewById(R.id.details_view).performClick();

        // A maps app on the device takes geo: links.
        shadowOf(root.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.maps", "org.example.maps.Show"));
        // With this filter, a view intent with the default category and a geo: URI resolves to the
        // registered activity, so opening in maps has an activity to go to.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(root.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.maps", "org.example.maps.Show"), geo);

        // The click on the details view only records a start request; follow checks that it names
        // the location screen and builds that screen from it.
        EditFeatureLocationActivity location = FeatureTestSupport.follow(editor, EditFeatureLocationActivity.class).get();
        location.onOpenInMapsClicked(null);
        Intent maps = shadowOf(location).getNextStartedActivity();
        // Both coordinates appear with six decimals, first as the point and then as the query
        // followed by the title in parentheses, with zoom 15.
        assertEquals("geo:50.002000,10.004000?z=15&q=50.002000,10.004000 (Spot)", maps.getData().toString());

        ((EditText) location.findViewById(R.id.lat_lon_text)).setText("50.008, 10.015");
        location.onBackPressed();
        // Robolectric does not pass results between separately built activities, so the location
        // screen's result code and intent are handed to the editor here, before the editor itself
        // is left.
        shadowOf(editor).receiveResult(location.getIntent(), shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
        editor.onBackPressed();

        assertTrue(editor.isFinishing());
        // The placemark is looked up again by id, and 50.008 and 10.015 must match within one
        // millionth of a degree.
        Placemark moved = Placemark.getPlacemarkForId(spot.geometryFeatureId);
        assertEquals(50.008, moved.getGpsPoint().getLatitude(), 1e-6);
        assertEquals(10.015, moved.getGpsPoint().getLongitude(), 1e-6);
    }
}
