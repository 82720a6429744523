package com.Allabex.Tools;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapView;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.UI.CoordinateDialogFragment;
import com.android.gallery3d.ui.PositionController;

/**
 * This class represents the coordinates tool. It Prompts for input and handles
 * the input of new coordinates within the range of the current map or neighbour
 * maps.
 */
public final class CoordinatesTool implements Tool {

	// Private members.
	private static boolean centerOnLocation(ViewMapActivity activity, Location location, Map map)
	{
		// Convert the coordinates to MapPoints.
		Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(map);
		// Without georeferencing the location can't be placed on this map. False lets the caller
		// try a neighbour map.
		if (null == georef)
		{
			return false;
		}

		MapPoint point = georef.convertLocationToMapPoint(location);

		// Center on the requested point if it is inside the current map.
		MapView mv = activity.getMapView();
		PositionController pc = mv.getPositionController();
		// Centres only on a point that converted successfully and falls inside the range checked
		// here. Otherwise it returns false.
		if (null != point && point.x >= 0 && point.x <= pc.getImageWidth() && point.y >= 0 && point.y < pc.getImageHeight())
		{
			pc.setPosition(point.x, point.y, pc.getScale(), false);
			return true;
		}

		return false;
	}

	@Override
	public final boolean start(ViewMapActivity viewMapActivity)
	{
		Intrinsics.checkParameterIsNotNull(viewMapActivity, "viewMapActivity");
		// Make the title and text for the dialog.
		String dialogTitle = viewMapActivity.getResources().getString(R.string.find_coordinate_title);
		String messageFormat = viewMapActivity.getResources().getString(R.string.find_coordinate_message);

		// Use the map's center location if one is known, or else a default.
		Location location = (viewMapActivity.getCenterLocation() != null) ? viewMapActivity.getCenterLocation()
				: new Location("Allabex_Georeferencing");

		Map map = viewMapActivity.getMap();

		// If we don't have a map, we can't do anything.
		if (null == map)
		{
			return false;
		}

		// Make the message for the dialog.
		Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
		if (georeferencing == null)
		{
			return false;
		}
		String formattedCoordinate = georeferencing.formattedCoordinateFromLocation(location);

		// The message resource must hold one placeholder, which receives the formatted coordinate.
		String dialogMessage = String.format(messageFormat, formattedCoordinate);

		// The dialog reports the entered location back through CoordinateInputCallback, which ends
		// in onCoordinateInputSuccess.
		CoordinateDialogFragment.Companion.prompt(viewMapActivity,
				location, dialogTitle, dialogMessage, georeferencing, new CoordinateInputCallback(this));

		return true;

	}

	/**
	 * Returns false only when neither the current map nor a neighbour holds the point, and then
	 * shows a toast. With no ViewMapActivity or no map, it returns true.
	 */
	public static final boolean onCoordinateInputSuccess(CoordinatesTool receiver, Location location, Context context) {
		{
			UsageReporting.reportEvent(Tool.TOOL_USED_EVENT_CATEGORY, "Coordinates Tool");
			ViewMapActivity viewMapActivity = (ViewMapActivity)(context instanceof ViewMapActivity ? context : null);
			if (viewMapActivity != null) {
				Map map = viewMapActivity.getMap();
				if ((map != null)) {
					boolean success =	centerOnLocation(viewMapActivity, location, map);

					// The map is read again after the neighbour check, because the second attempt
					// uses whatever map the activity holds by then.
					if (!success && viewMapActivity.checkForMapCollectionChange(location, ViewMapActivity.ECollectionChangeType.eCollectionChangeNeighbour, false)) {
						Map groupMap = viewMapActivity.getMap();
						Intrinsics.checkExpressionValueIsNotNull(groupMap, "viewMapActivity.map");
						success = centerOnLocation(viewMapActivity, location, groupMap);
					}

					if (!success) {
						String messageFormatNoMap = viewMapActivity.getResources().getString(R.string.find_coordinate_error_not_on_map);
						Toast.makeText(viewMapActivity, messageFormatNoMap, Toast.LENGTH_SHORT).show();
					}
					return success;
				}
			}
			return true;
		}
	}

	/**
	 * The callback that the dialog fragment will call when coordinates have been input.
	 */
	class CoordinateInputCallback extends FunctionReference implements Function2 {

		public final Object invoke(Object o, Object o1) {
			// Arguments that are not a Location and a Context fail here with a ClassCastException.
			return invoke((Location) o, (Context) o1);
		}

		public final boolean invoke(
				Location p1,
				Context p2) {
			Intrinsics.checkParameterIsNotNull(p1, "p1");
			Intrinsics.checkParameterIsNotNull(p2, "p2");
			return onCoordinateInputSuccess(((CoordinatesTool) this.receiver), p1, p2);
		}

		public final String getName() {
			return "onCoordinateInputSuccess";
		}

		public final KDeclarationContainer getOwner() {
			return Reflection.getOrCreateKotlinClass(CoordinatesTool.class);
		}

		public final String getSignature() {
			// JVM descriptor of onCoordinateInputSuccess(Location, Context) returning boolean. It
			// must be kept in step with that method and with getName.
			return "onCoordinateInputSuccess(Landroid/location/Location;Landroid/content/Context;)Z";
		}

		CoordinateInputCallback(CoordinatesTool coordinatesTool) {
			super(2, coordinatesTool);
		}

	}
}
