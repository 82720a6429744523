/*
 * Opens a test map, picks the navigation tool and types a coordinate as the destination. It then
 * checks that NavigationService runs, that one GPS fix produces the expected distance, navigation
 * line and dashboard values, and that stopping clears the line and the running state. After each
 * step that can start or stop the service, the queued starts are played through
 * Gps.runStartedServices. The after-step stops any navigation, deletes the destination and clears
 * the service's last fix and instances so tests share none of them.
 */
package com.Allabex.Navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.Features.SelectFeatureUI.SelectFeatureActivity;
import com.Allabex.Features.SelectFeatureUI.SelectFeatureResults;
import com.Allabex.Folders.FolderItem;
import com.Allabex.MapView.Features.GLDrawerManager;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Model.Map;
import com.Allabex.Model.NavigationDestination;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.Tools.MapTools;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.UI.Navigation.NavigationFragment;
import com.Allabex.UI.Navigation.StartNavigationFragment;
import com.Allabex.Utilities.UnitsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Pair;
import standin.ShadowMapDrawer;
import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigateFromMapTest {
    /**
     * Fixed timestamp in ms for the simulated fix.
     */
    private static final long T0 = 1_700_000_000_000L;

    @After
    public void endNavigation() throws Exception {
        // The stop request is queued and then run through runStartedServices before the
        // destination, last fix and service instances are cleared.
        if (NavigationService.Companion.isRunning()) {
            NavigationService.Companion.stopNavigation(RuntimeEnvironment.getApplication());
            Gps.runStartedServices();
        }
        NavigationDestination.Companion.deleteDestination();
        Gps.forgetLastFix(NavigationService.class, "mLocationUpdater");
        Gps.reset();
    }

    @Test
    public void aTypedCoordinateIsNavigatedToAndTheDashboardShowsTheFigures() throws Exception {
        ViewMapActivity activity = openTestMap();
        pickTool(activity, 500);
        assertTrue(panelFragment(activity) instanceof StartNavigationFragment);

        panelFragment(activity).getView().findViewById(R.id.enterCoordinate).performClick();
        idle();
        // The coordinate prompt is a platform DialogFragment, so it is found in getFragmentManager
        // rather than the support manager.
        AlertDialog prompt = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("CoordinateDialogFragment")).getDialog();
        // Entered as latitude then longitude, and checked below to within 1e-6 degrees.
        FeatureTestSupport.findEditText(prompt.getWindow().getDecorView()).setText("50.008, 10.015");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Running the queued starts is what brings NavigationService up before isRunning is
        // checked.
        Gps.runStartedServices();

        assertTrue(NavigationService.Companion.isRunning());
        Placemark target = Placemark.getPlacemarkForId(NavigationDestination.Companion.currentDestination().getDestinationFeature());
        assertEquals(50.008, target.getWgs84Location().getLatitude(), 1e-6);
        assertEquals(10.015, target.getWgs84Location().getLongitude(), 1e-6);
        assertTrue(panelFragment(activity) instanceof NavigationFragment);

        LocationManager gps = Gps.managerOf(NavigationService.class, "mLocationUpdater");
        // The fix has the target's latitude, 0.01 degrees of longitude west of it, and a speed of
        // 2 m/s.
        Gps.fix(gps, 50.008, 10.005, 2f, T0);
        idle();
        double distance = NavigationService.Companion.getLastCalculation().getDistanceToTarget();
        // Expected distance along the parallel: 0.01 degrees is 1.7453e-4 rad, times cos(50.008
        // degrees) = 0.64268, times 6371008.8 m, about 714.6 m, allowing 1 m of error.
        assertEquals(Math.toRadians(0.01) * Math.cos(Math.toRadians(50.008)) * 6371008.8, distance, 1.0);
        // The line from the fix to the target is drawn on the map.
        List<String> drawn = new ArrayList<>();
        for (Feature feature : ShadowMapDrawer.features(GLDrawerManager.getManager().getMapDrawer())) {
            drawn.add(feature.getId());
        }
        assertTrue(drawn.contains("navigation-line"));
        TextView shown = panelFragment(activity).getView().findViewById(R.id.data2Value);
        // The dashboard shows miles or km depending on the unit setting; 714.6 m becomes 0.7146 km
        // before the two-digit format is applied.
        double shownDistance = UnitsUtils.useImperialUnits() ? distance / 1609.344 : distance / 1000;
        assertEquals(String.format(activity.getString(R.string.two_digit_value), shownDistance), shown.getText().toString());
        TextView time = panelFragment(activity).getView().findViewById(R.id.data4Value);
        // Time left is distance over the 2 m/s speed, rounded: 714.6 / 2 = 357.3, which rounds to
        // 357 s and shows as 00:05:57.
        long seconds = Math.round(distance / 2);
        assertEquals(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), time.getText().toString());

        // End navigation from the dashboard: the panel offers to start one again.
        panelFragment(activity).getView().findViewById(R.id.stopButton).performClick();
        // The stop request is run as a service start before idling, so the panel swap and line
        // removal can be checked.
        Gps.runStartedServices();
        idle();
        assertFalse(NavigationService.Companion.isRunning());
        assertTrue(panelFragment(activity) instanceof StartNavigationFragment);
        for (Feature feature : ShadowMapDrawer.features(GLDrawerManager.getManager().getMapDrawer())) {
            assertFalse("navigation-line".equals(feature.getId()));
        }
    }

    private static ViewMapActivity openTestMap() {
        return MapTools.openTestMap(true);
    }

    private static void pickTool(ViewMapActivity activity, int itemId) {
        MapTools.pick(activity, itemId);
    }

    /**
     * The panel is whichever fragment occupies fragment_container; it alternates between
     * StartNavigationFragment and NavigationFragment.
     */
    private static Fragment panelFragment(ViewMapActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void idle() {
        // Runs the main-looper tasks posted so far, such as dialog and fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
