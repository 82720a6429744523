/*
 * Opens the current map view in an external maps app as a web URL. The URL is centred on the
 * georeferenced location under the middle of the view, and its span covers the view's bounds in
 * degrees. A missing georeference, centre location or bounds logs an error, shows a toast and
 * returns false.
 */
package com.Allabex.Tools;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapView;
import com.Allabex.MapView.MapViewUtils;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.android.gallery3d.ui.PositionController;

import java.util.Locale;

public class OpenInGoogleTool implements Tool {

    @Override
    public boolean start(ViewMapActivity viewMapActivity) {
        UsageReporting.reportEvent(TOOL_USED_EVENT_CATEGORY, "Open in Google Tool");

        MapView mapView = viewMapActivity.getMapView();
        PositionController positionController = mapView.getPositionController();

        Map map = viewMapActivity.getMap();
        Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
        if(georeferencing == null) {
            Log.e("OpenInGoogleTool", "Could not get georeferencing");
            showErrorToast(viewMapActivity);
            return false;
        }


        MapPoint mapViewCenter = new MapPoint();
        // Converts the middle pixel of the view to map coordinates. When this fails, the method
        // returns false without a toast.
        if (!positionController.viewToMap(mapView.getWidth() / 2.0F, mapView.getHeight() / 2.0F, mapViewCenter)) {
            return false;
        }

        Location coordinateAtCenterOfMap = georeferencing.convertMapPointToLocation(mapViewCenter);
        if(coordinateAtCenterOfMap == null)
        {
            Log.e("OpenInGoogleTool", "Could not get center location of map");
            showErrorToast(viewMapActivity);
            return false;
        }


        MapViewUtils.Bounds boundingLocations = MapViewUtils.convertMapPointBoundsToLocationBounds(georeferencing,
                MapViewUtils.getMapPointBoundsForCurrentMapViewPosition(mapView), true);

        if(boundingLocations == null)
        {
            Log.e("OpenInGoogleTool", "Could not get map bounds as lat/lon");
            showErrorToast(viewMapActivity);
            return false;
        }

        // The span is the absolute difference in degrees between the corners. Example: upper-left
        // latitude 47.50 and lower-right 47.40 give a latitude span of 0.10.
        double latitudeDifference = Math.abs(((Location) boundingLocations.upperLeft).getLatitude() - ((Location) boundingLocations.lowerRight).getLatitude());
        double longitudeDifference = Math.abs(((Location) boundingLocations.lowerRight).getLongitude() - ((Location) boundingLocations.upperLeft).getLongitude());
        // Locale.US keeps a dot as the decimal mark, so the literal commas split the values.
        // Example: a centre at 47.123456, 8.5 formats as ll=47.12346,8.50000.
        String googleUrl = String.format(Locale.US, "http://maps.google.com/maps?ll=%1$,.5f,%2$,.5f&spn=%3$,.5f,%4$,.5f",
                coordinateAtCenterOfMap.getLatitude(), coordinateAtCenterOfMap.getLongitude(),
                latitudeDifference, longitudeDifference);


        viewMapActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(googleUrl)));

        return true;
    }

    private static void showErrorToast(Context context)
    {
        Toast.makeText(context, R.string.could_not_open_view_in_google_maps, Toast.LENGTH_SHORT).show();
    }
}
