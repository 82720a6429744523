/*
 * Builds and shows a popup menu that lists one location formatted in every coordinate format,
 * under disabled header rows for the map's own datum, WGS 84, UTM and MGRS, plus a copy item at
 * the top. Format items take the ordinal of their CoordinateFormat as the menu item id, and the
 * click listener turns that id back into the format. Choosing a format stores it as
 * Georeferencing's default, refreshes a ViewMapActivity if that is the host, and reports the
 * change to usage and analytics. Choosing copy copies coordinates and shows a hint once, using a
 * flag kept in the default shared preferences.
 */
package com.Allabex.Location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Location.Georeferencing.CoordinateFormat;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.Utilities.GuiUtils;

/**
 * Shows a popup menu for copying coordinates and choosing the coordinate display format.
 */
public class CoordinateFormatMenuManager {
    /**
     * Groups keep the copy item, the header rows and the selectable formats apart, so the format
     * group alone can be made exclusively checkable.
     */
    private static final int COPY_COORDINATES_GROUP_ID = 3000;
    /**
     * The click listener tests this id before reading it as a CoordinateFormat ordinal, so it must
     * stay distinct from every ordinal of that enum.
     */
    private static final int COPY_COORDINATES_ITEM_ID = 3511;
    /**
     * Header rows all use item id 0 and are disabled, so they never reach the click listener.
     */
    private static final int HEADER_GROUP_ID = 1000;
    /**
     * Only items in this group are made checkable, so exactly one format shows a check mark.
     */
    private static final int CHOOSE_FORMAT_GROUP_ID = 2000;

    /**
     * The map may be null; with no map, or no georeferencing for it, the event is reported and the
     * method returns without showing any menu.
     */
    public static void showPopupMenu(final Activity activity, View anchorView, final Map map, final Location location) {
        Georeferencing georef = map != null ? MapGeometry.getInstance().getGeoreferencingForMap(map) : null;
        if(georef == null) {
            UsageReporting.reportEvent("Coordinate Format Menu", "Coordinate format menu opened on an unreferenced map");
            return;
        } else {
            UsageReporting.reportEvent("Coordinate Format Menu", "Coordinate format menu opened");
        }

        PopupMenu popupMenu = new PopupMenu(activity, anchorView);
        Menu menu = popupMenu.getMenu();

        // A null datum name is replaced with an empty string so the header text does not show the
        // word null.
        String geodeticSystem = georef.getGeodeticSystemName();
        if (geodeticSystem == null) {
            geodeticSystem = "";
        }

        // Order 0 puts the copy item above every header and format row.
        menu.add(COPY_COORDINATES_GROUP_ID, COPY_COORDINATES_ITEM_ID, 0, activity.getString(R.string.copy_coords_menu_text));

        // The order argument, not the call order, sets each row's position; this header at 1 comes
        // before the map-datum formats at 2 to 9.
        MenuItem menuItemMapLocalDatumLatLong = menu.add(HEADER_GROUP_ID, 0, 1, activity.getString(R.string.latitude_longitude, geodeticSystem));
        menuItemMapLocalDatumLatLong.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItemMapLocalDatumLatLong.setEnabled(false);

        // Each helper call titles its row with the location in that format and checks it when it
        // matches the current default format.
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDegreesSigned, 2);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDegreesSigned6PlacePrecision, 3);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDegreesNamed, 4);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDegreesNamed6PlacePrecision, 5);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDMSSigned, 6);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDMSNamed, 7);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDegreesMinutesSigned, 8);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMapGeodeticDegreesMinutesNamed, 9);

        // The WGS 84 header uses the same formatted string resource as the map-datum header, with
        // a fixed datum name instead of the map's own.
        MenuItem menuItemWgs84 = menu.add(HEADER_GROUP_ID, 0, 10, activity.getString(R.string.latitude_longitude, "WGS 84"));
        menuItemWgs84.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItemWgs84.setEnabled(false);

        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DegreesSigned, 11);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DegreesSigned6PlacePrecision, 12);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DegreesNamed, 13);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DegreesNamed6PlacePrecision, 14);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DMSSigned, 15);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DMSNamed, 16);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DegreesMinutesSigned, 17);
        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eWgs84DegreesMinutesNamed, 18);

        // The UTM and MGRS headers take their full text from a resource with no format argument.
        MenuItem menuItemUtm = menu.add(HEADER_GROUP_ID, 0, 19, R.string.easting_northing_utm);
        menuItemUtm.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItemUtm.setEnabled(false);

        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eEastingNorthing, 20);

        MenuItem menuItemMgrs = menu.add(HEADER_GROUP_ID, 0, 21, R.string.mgrs);
        menuItemMgrs.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItemMgrs.setEnabled(false);

        addCoordinateFormatItem(menu, location, georef, CoordinateFormat.eMGRS, 22);

        // Passing true for exclusive makes the format rows behave like radio buttons, so only the
        // one checked in addCoordinateFormatItem appears selected.
        menu.setGroupCheckable(CHOOSE_FORMAT_GROUP_ID, true, true);

        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == COPY_COORDINATES_ITEM_ID) {
                // Only a ViewMapActivity host copies the coordinates, but the hint below is still
                // shown on first use for any host.
                if (activity instanceof ViewMapActivity) {
                    ViewMapActivity viewMapActivity = (ViewMapActivity) activity;
                    viewMapActivity.mBottomPanelToolbar.copyCoordinatesToClipboard();
                }

                // The flag defaults to true, so the hint appears the first time copy is chosen and
                // is then switched off for good with apply.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
                if (prefs.getBoolean("SHOW_COPY_COORDS_HINT", true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.copy_coords_hint);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.show();

                    prefs.edit().putBoolean("SHOW_COPY_COORDS_HINT", false).apply();
                }
            } else {
                // Item ids of the format entries are the ordinals of their coordinate formats
                CoordinateFormat coordinateFormat = CoordinateFormat.values()[item.getItemId()];
                // Selecting the format that is already the default skips resetting the activity,
                // though the usage and analytics events are still sent.
                if (Georeferencing.getDefaultCoordinateFormat() != coordinateFormat) {
                    Georeferencing.setDefaultCoordinateFormat(coordinateFormat);

                    if (activity instanceof ViewMapActivity) {
                        ViewMapActivity viewMapActivity = (ViewMapActivity) activity;
                        // Text metrics are reset before the centre location is updated, and the
                        // update is deferred through runLater using the location captured when the
                        // menu opened.
                        viewMapActivity.resetCoordinateTextMetrics();
                        GuiUtils.runLater(() -> viewMapActivity.updateMapViewCenterLocation(location));
                    }
                }

                UsageReporting.reportEvent("Coordinate Format Menu", String.format("Coordinate format changed to %s", coordinateFormat.name()));
                // Maps each format to the analytics label sent for it; for example picking eMGRS
                // sends the MGRS label.
                switch (coordinateFormat) {
                    case eMapGeodeticDegreesSigned:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_signed");
                        break;
                    case eMapGeodeticDegreesNamed:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_named");
                        break;
                    case eMapGeodeticDMSSigned:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_dms_signed");
                        break;
                    case eMapGeodeticDMSNamed:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_dms_named");
                        break;
                    case eMapGeodeticDegreesMinutesSigned:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_minutes_signed");
                        break;
                    case eMapGeodeticDegreesMinutesNamed:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_minutes_named");
                        break;
                    case eWgs84DegreesSigned:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_wgs84_degrees_signed");
                        break;
                    case eWgs84DegreesNamed:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_wgs84_degrees_named");
                        break;
                    case eWgs84DMSSigned:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_wgs84_dms_signed");
                        break;
                    case eWgs84DMSNamed:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_wgs84_dms_named");
                        break;
                    case eWgs84DegreesMinutesSigned:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_wgs84_degrees_minutes_signed");
                        break;
                    case eWgs84DegreesMinutesNamed:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_wgs84_degrees_minutes_named");
                        break;
                    case eEastingNorthing:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_easting_northing");
                        break;
                    case eMGRS:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_mgrs");
                        break;
                    case eMapGeodeticDegreesNamed6PlacePrecision:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_named_six_place");
                        break;
                    case eMapGeodeticDegreesSigned6PlacePrecision:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_signed_six_place");
                        break;
                    case eWgs84DegreesNamed6PlacePrecision:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_named_six_place");
                        break;
                    case eWgs84DegreesSigned6PlacePrecision:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("coordinate_display_format_map_geodetic_degrees_signed_six_place");
                        break;
                    // Any format not listed above is reported with an empty label.
                    default:
                        AnalyticEvents.Companion.reportMapViewCoordinateFormatChanged("");
                        break;
                }
            }

            // Returning true marks every click, copy or format, as handled.
            return true;
        });
        popupMenu.show();
    }

    /**
     * Turns one coordinate format into a menu row in the format group, with the format's ordinal
     * as item id and the location formatted through the map's georeferencing as the title.
     */
    private static void addCoordinateFormatItem(Menu menu, Location location, Georeferencing georeferencing, CoordinateFormat coordinateFormat, int order) {
        MenuItem menuItem = menu.add(CHOOSE_FORMAT_GROUP_ID, coordinateFormat.ordinal(), order, georeferencing.formattedCoordinateFromLocation(location, coordinateFormat));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // The current default format is the one row checked when the menu opens, which the
        // exclusive group setting keeps unique.
        if (coordinateFormat == Georeferencing.getDefaultCoordinateFormat()) {
            menuItem.setChecked(true);
        }
    }
}
