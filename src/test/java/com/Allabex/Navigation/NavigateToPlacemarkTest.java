/*
 * Robolectric tests drive the map screen's pick-a-placemark flow end to end. Each test opens a
 * test map, picks a point and taps the panel's select-placemark button. The first test then
 * follows the picker started for a result, expands the layer row, chooses the placemark and hands
 * the picker's result back to the map activity. The second test has no placemarks and checks that
 * no picker starts and that an alert appears instead. The after-hook stops any running navigation,
 * deletes the stored destination and resets the Gps and TestMaps helpers, so each test begins with
 * no service and no destination.
 */
package com.Allabex.Navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.Features.SelectFeatureUI.SelectFeatureActivity;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.NavigationDestination;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.TestMaps;
import com.Allabex.Tools.MapTools;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.UI.Navigation.NavigationFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigateToPlacemarkTest {

    @After
    public void endNavigation() throws Exception {
        // The isRunning guard skips the stop when no navigation was started, as in the
        // no-placemarks test; runStartedServices follows stopNavigation so the stop is processed
        // before the destination is deleted.
        if (NavigationService.Companion.isRunning()) {
            NavigationService.Companion.stopNavigation(RuntimeEnvironment.getApplication());
            Gps.runStartedServices();
        }
        NavigationDestination.Companion.deleteDestination();
        Gps.reset();
        TestMaps.reset();
    }

    @Test
    public void aPlacemarkPickedFromTheMapsLayersIsNavigatedTo() {
        FeatureTestSupport.forgetEarlierReceivers();
        ViewMapActivity activity = MapTools.openTestMap(true);
        // The placemark goes into the opened map's active layer, so the picker lists it under that
        // layer's title, which is the row expanded below.
        PlacemarkFolder layer = PlacemarkFolder.getOrCreateActiveLayerForMap(activity.getMap());
        Location at = MapTools.location(50.004, 10.012);
        Placemark spring = Placemark.create(new Placemark(), layer, at);
        spring.title = "Spring";
        // The title is set after create, and update saves it, so the picker row can be found by
        // the text Spring.
        spring.update();

        MapTools.pick(activity, 500);
        panelFragment(activity).getView().findViewById(R.id.selectPlacemark).performClick();
        // The click must start the picker for a result; its request intent is used both to build
        // the picker activity and to hand the picker's result back to the map.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectFeatureActivity.class.getName(), request.intent.getComponent().getClassName());
        SelectFeatureActivity picker = Robolectric.buildActivity(SelectFeatureActivity.class, request.intent).setup().get();
        RecyclerView tree = FeatureTestSupport.first(picker.findViewById(android.R.id.content), RecyclerView.class);
        // The placemark sits under a collapsed layer row, so that layer must be expanded before a
        // row reading Spring exists in the tree.
        FeatureTestSupport.row(tree, layer.title).findViewById(R.id.expand_button).performClick();
        FeatureTestSupport.row(tree, "Spring").findViewById(R.id.select_item_layout).performClick();
        // The picker's result intent is delivered to the map activity as RESULT_OK, the way the
        // system would deliver it when the picker finishes; idle and runStartedServices then let
        // the posted work and the started navigation service run before the checks.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        MapTools.idle();
        Gps.runStartedServices();

        assertTrue(NavigationService.Companion.isRunning());
        // The stored destination is the placemark's geometryFeatureId, and the panel has been
        // replaced by a NavigationFragment.
        assertEquals(spring.geometryFeatureId, NavigationDestination.Companion.currentDestination().getDestinationFeature());
        assertTrue(panelFragment(activity) instanceof NavigationFragment);
    }

    @Test
    public void withoutPlacemarksOnTheMapNoPickerOpensAndAnAlertSaysSo() {
        FeatureTestSupport.forgetEarlierReceivers();
        ViewMapActivity activity = MapTools.openTestMap(true);

        MapTools.pick(activity, 500);
        panelFragment(activity).getView().findViewById(R.id.selectPlacemark).performClick();

        // The last activity started for a result is still the map screen itself, not the picker.
        assertEquals(ViewMapActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The alert is read as the latest dialog shown; its title must be the no_placemarks_title
        // string, and no navigation may have started.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_placemarks_title), shadowOf(alert).getTitle().toString());
        assertFalse(NavigationService.Companion.isRunning());
    }

    /**
     * Looks up whichever fragment fills fragment_container right now; callers look it up again
     * after each step because the panel is replaced once navigation starts.
     */
    private static Fragment panelFragment(ViewMapActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
