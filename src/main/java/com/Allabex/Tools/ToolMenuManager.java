/*
 * Builds the map screen's tools popup menu and dispatches its clicks. showToolsPopupMenu adds
 * eight items in fixed order, enabled only when the current map has georeferencing, and sends each
 * click to handleToolMenuClick. That handler starts a tool, opens a bottom panel tab or launches
 * the geofence list. For location-based entries it first checks the location permission and then
 * GPS. Launches are reported to analytics, and also to usage reporting when a tool name was set.
 */
package com.Allabex.Tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Geofencing.GeofenceListActivity;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Licensing.LicensingUtils;
import com.Allabex.Location.MapGeometry;
import com.Allabex.MapView.BottomPanel;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.R;
import com.Allabex.Tools.Measure.DrawAndMeasureTool;
import com.Allabex.Tools.PlacemarkAveraging.PlacemarkAveragingTool;
import com.Allabex.Tools.PlotPhotos.PlotPhotoTool;

public class ToolMenuManager {

    /**
     * Adds a plain item with no pro-only marker.
     */
    private static void addToolMenuItem(Menu menu, int toolId, int position, int titleId, boolean enabled) {
        addProAwareMenuItem(menu, toolId, position, titleId, enabled, false);
    }

    /**
     * Every item goes in group 1000 with the numeric id that handleToolMenuClick switches on, and
     * position sets its order. With the pro flag set, the title is wrapped by getProOnlyString;
     * otherwise the resource id is used directly.
     */
    private static void addProAwareMenuItem(Menu menu, int toolId, int position, int titleId, boolean enabled, boolean indicateIsProForFreeUsers) {
        String title = AllabexMaps.getAppContext().getString(titleId);
        MenuItem item;
        if (indicateIsProForFreeUsers) {
            SpannableStringBuilder textWithProFlag = new SpannableStringBuilder(LicensingUtils.getProOnlyString(title));
            item = menu.add(1000, toolId, position, textWithProFlag);
        } else {
            item = menu.add(1000, toolId, position, titleId);
        }
        // Never shown as an action, so every entry stays in the popup's list.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setEnabled(enabled);
    }

    public static PopupMenu showToolsPopupMenu(final ViewMapActivity mapActivity, View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mapActivity, anchorView);

        // One check governs all eight items: if the map has no georeferencing, every entry is
        // shown but disabled.
        boolean mapIsGeoreferenced = MapGeometry.getInstance().getGeoreferencingForMap(mapActivity.getMap()) != null;
        Menu menu = popupMenu.getMenu();

        // Positions count up from 1 in call order: measure, tracks, navigation, coordinates,
        // averaging, geofencing, Google Maps view, then photos.
        int pos = 1;

        addToolMenuItem(menu, 200, pos++, R.string.measure_distance_or_area, mapIsGeoreferenced);
        addToolMenuItem(menu, 190, pos++, R.string.record_gps_tracks, mapIsGeoreferenced);
        addToolMenuItem(menu, 500, pos++, R.string.navigation_to_destination, mapIsGeoreferenced);
        addToolMenuItem(menu, 100, pos++, R.string.find_coordinates, mapIsGeoreferenced);

        // Licensing is read once, while the menu is built. The click listener captures this value
        // rather than checking again on each click.
        boolean showAsProFeature = !LicensingManager.canUsePlacemarkAveraging();
        addProAwareMenuItem(menu, 400, pos++, R.string.placemark_averaging, mapIsGeoreferenced, showAsProFeature);

        addToolMenuItem(menu, 510, pos++, R.string.monitor_geofencing, mapIsGeoreferenced);

        addToolMenuItem(menu, 300, pos++, R.string.open_view_in_google_maps, mapIsGeoreferenced);

        addToolMenuItem(menu, 175, pos++, R.string.plot_photos, mapIsGeoreferenced);

        popupMenu.setOnMenuItemClickListener((item) -> handleToolMenuClick(mapActivity, showAsProFeature, item));
        return popupMenu;
    }

    private static boolean handleToolMenuClick(ViewMapActivity mapActivity, boolean showAsProFeature, MenuItem item) {
        String toolName = null;
        // These ids match the ones given in showToolsPopupMenu. An unknown id matches no case, and
        // the click is still consumed.
        switch (item.getItemId()) {
            case 400:
                // Short-circuit order matters here. If the permission was just requested, the GPS
                // check and its alert are skipped, and nothing in this method resumes the launch
                // after the grant.
                if (requestLocationPermissionIfMissing(mapActivity) || !checkGpsEnabledOrShowAlert(mapActivity)) {
                    break;
                }
                if (!showAsProFeature) {
                    // The tool is stored on the activity field as well as started. The coordinates
                    // and measure tools, by contrast, are only started.
                    mapActivity.mPlacemarkAveragingTool = new PlacemarkAveragingTool();
                    mapActivity.mPlacemarkAveragingTool.start(mapActivity);
                    toolName = "WayPoint Averaging Tool";
                    AnalyticEvents.Companion.reportToolLaunchedWithName("placemark_averaging_tool");
                } else {
                    // This pro-only path leaves toolName null, so usage reporting is skipped and
                    // only the learn-more callback can record analytics.
                    String averagingProOnlyMessage = mapActivity.getString(R.string.averaging_pro_only_message);
                    LicensingUtils.showProOnlyAlertWithMessage(averagingProOnlyMessage, mapActivity, AnalyticEvents.Companion::reportPlacemarkAveragingLearnMore);
                }
                break;
            case 100:
                new CoordinatesTool().start(mapActivity);
                toolName = "Coordinates Tool";
                AnalyticEvents.Companion.reportToolLaunchedWithName("find_by_coordinates_tool");
                break;
            case 200:
                new DrawAndMeasureTool().start(mapActivity);
                toolName = "Measure Tool";
                AnalyticEvents.Companion.reportToolLaunchedWithName("measure_tool");
                break;
            case 500:
                if (requestLocationPermissionIfMissing(mapActivity) || !checkGpsEnabledOrShowAlert(mapActivity)) {
                    break;
                }
                // Navigation and tracking are bottom panel tabs rather than fragments: the tab is
                // selected and the panel's expanded state is toggled.
                mapActivity.mBottomPanel.selectTab(BottomPanel.NAVIGATION_TAB_INDEX);
                mapActivity.mBottomPanel.toggleExpandCollapse();
                toolName = "Navigate to a Destination";
                AnalyticEvents.Companion.reportToolLaunchedWithName("navigation_tool");
                break;
            case 300:
                new OpenInGoogleTool().start(mapActivity);
                toolName = "Open in Google Tool";
                AnalyticEvents.Companion.reportToolLaunchedWithName("open_in_google_maps_tool");
                break;
            case 175:
                mapActivity.mPlotPhotoTool = new PlotPhotoTool();
                mapActivity.mPlotPhotoTool.start(mapActivity);
                toolName = "Plot Photos Tool";
                AnalyticEvents.Companion.reportToolLaunchedWithName("plot_photos_tool");
                break;
            case 190:
                if (requestLocationPermissionIfMissing(mapActivity) || !checkGpsEnabledOrShowAlert(mapActivity)) {
                    break;
                }
                mapActivity.mBottomPanel.selectTab(BottomPanel.TRACKING_TAB_INDEX);
                mapActivity.mBottomPanel.toggleExpandCollapse();
                toolName = "Record GPS Tracks";
                AnalyticEvents.Companion.reportToolLaunchedWithName("tracking_tool");
                break;
            case 510:
                // Makes the same two checks as the other location items, written as a positive
                // condition. This branch sets no toolName, so only AnalyticEvents records the
                // launch.
                if (!requestLocationPermissionIfMissing(mapActivity) && checkGpsEnabledOrShowAlert(mapActivity)) {
                    Intent geofencingIntent = new Intent(mapActivity, GeofenceListActivity.class);
                    // The geofence list receives the current map's id under the MAP_ID key.
                    geofencingIntent.putExtra("MAP_ID", mapActivity.getMap().mapId);

                    mapActivity.startActivity(geofencingIntent);

                    AnalyticEvents.Companion.reportToolLaunchedWithName("geofencing_tool");
                }
                break;
        }

        if (toolName != null) {
            UsageReporting.reportEvent("Tools", toolName);
        }

        // Returns true on every path, so the popup treats each click as handled.
        return true;
    }

    /**
     * Returns true when the launch should stop. That happens when the permission was missing and a
     * request was started, or when the activity is null or finishing. Only an existing
     * ACCESS_FINE_LOCATION grant gives false.
     */
    private static Boolean requestLocationPermissionIfMissing(ViewMapActivity mapActivity) {
        boolean requestPermission = true;
        if (mapActivity != null && !mapActivity.isFinishing()) {
            if (mapActivity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermission = false;
            } else {
                // Request code 1 and the rationale strings go to the activity's own permission
                // flow, which receives the result; this method does not.
                mapActivity.acquirePermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        1,
                        R.string.gps_rationale_title, R.string.gps_rationale_message);
            }
        }

        return requestPermission;
    }

    /**
     * Returns true only when the GPS provider is enabled. A null or finishing activity, or a
     * missing LocationManager, returns false without an alert.
     */
    private static Boolean checkGpsEnabledOrShowAlert(ViewMapActivity mapActivity) {
        if (mapActivity == null || mapActivity.isFinishing()) {
            return false;
        }
        LocationManager locationManager = (LocationManager) mapActivity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }

        //  Check whether the GPS location provider is enabled
        boolean locationServicesAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The OK button has no listener, so it only dismisses the alert. The caller still receives
        // false and stops.
        if (!locationServicesAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity)
                    .setTitle(mapActivity.getString(R.string.gps_rationale_title))
                    .setMessage(mapActivity.getString(R.string.no_location_services_available_try_enabling_gps_or_network_));
            builder.setPositiveButton(mapActivity.getString(R.string.ok), null);
            builder.show();
        }
        return locationServicesAvailable;
    }
}
