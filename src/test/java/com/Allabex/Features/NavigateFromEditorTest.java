/*
 * Drives the feature editor's navigate menu item under Robolectric. The tests check that
 * navigation starts towards the edited placemark, that the placemark's map opens and that the
 * editor closes. Each test imports a map through TestMaps, adds placemarks through
 * FeatureTestSupport and grants location with withGps before any navigation is asked for. After a
 * start or a stop, Gps.runStartedServices is called before the service state is read. The @After
 * method undoes the navigation service, the stored destination and the Gps and TestMaps state, so
 * no test sees another's route.
 */
package com.Allabex.Features;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.Model.NavigationDestination;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Navigation.Gps;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.Tools.Navigation.NavigationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigateFromEditorTest {

    /**
     * Runs after every test, failed ones too. A running service is stopped and
     * Gps.runStartedServices is called so the stop is carried out, and the destination is deleted
     * whether or not a service was running.
     */
    @After
    public void endNavigation() {
        if (NavigationService.Companion.isRunning()) {
            NavigationService.Companion.stopNavigation(RuntimeEnvironment.getApplication());
            Gps.runStartedServices();
        }
        NavigationDestination.Companion.deleteDestination();
        Gps.reset();
        TestMaps.reset();
    }

    @Test
    public void navigateFromTheLayersTabsEditorStartsNavigationAndOpensThePlacemarksMap() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        Map map = TestMaps.importMap();
        Placemark spring = FeatureTestSupport.addPlacemark(root, PlacemarkFolder.getOrCreateActiveLayerForMap(map), 50.004, 10.012, "Spring");
        withGps();

        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, spring.geometryFeatureId).get();
        // clickMenuItem returns false when the menu has no such item, so this also checks that the
        // editor offers navigation at all.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.navigate_button));
        Gps.runStartedServices();

        assertTrue(NavigationService.Companion.isRunning());
        assertEquals(spring.geometryFeatureId, NavigationDestination.Companion.currentDestination().getDestinationFeature());
        // The editor hands over to the map screen: the started intent must name ViewMapActivity
        // and carry the placemark's map under MAP_ID, and the editor itself must be finishing.
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(ViewMapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(map.mapId, opened.getSerializableExtra("MAP_ID"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void whileNavigatingTheEditorAsksBeforeReplacingTheDestination() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        Map map = TestMaps.importMap();
        PlacemarkFolder layer = PlacemarkFolder.getOrCreateActiveLayerForMap(map);
        Placemark spring = FeatureTestSupport.addPlacemark(root, layer, 50.004, 10.012, "Spring");
        Placemark hut = FeatureTestSupport.addPlacemark(root, layer, 50.006, 10.008, "Hut");
        withGps();
        // Navigation to the spring is started directly, so the hut's editor opens while a route is
        // already running.
        NavigationService.Companion.startNavigationToPlacemark(spring, root);
        Gps.runStartedServices();

        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, hut.geometryFeatureId).get();
        shadowOf(editor).clickMenuItem(R.id.navigate_button);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.already_navigation_title), shadowOf(ask).getTitle().toString());
        // Declining with the negative button must leave the running route pointing at the spring.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(spring.geometryFeatureId, NavigationDestination.Companion.currentDestination().getDestinationFeature());

        // Asked a second time and confirmed, the destination moves to the hut; this is read only
        // after Start.settle and the started services have run.
        shadowOf(editor).clickMenuItem(R.id.navigate_button);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        Gps.runStartedServices();
        assertEquals(hut.geometryFeatureId, NavigationDestination.Companion.currentDestination().getDestinationFeature());
        assertTrue(editor.isFinishing());
    }

    /**
     * Grants fine location to the application and enables the GPS provider on the shadow
     * LocationManager; both tests call it before navigation is requested.
     */
    private static void withGps() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }
}
