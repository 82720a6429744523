/*
 * Owns the feature overlay view of a ViewMapActivity and drives the shared
 * FeatureViewState.instance, which holds one drawer per feature. Between resume and pause, local
 * broadcasts about load progress and feature changes update that state and redraw the map. Touch
 * events are screened into taps, which are tested against popups, then placemark icons, then the
 * GL drawer's hit test, ending in selectDrawer or openFeature. resume registers and refreshes,
 * pause unregisters, and destroy stops everything for good.
 */
package com.Allabex.MapView.Features;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.Allabex.AllabexMaps;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerHitTestData;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerPoint;
import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapView;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.Utilities.GraphicsUtils;
import com.android.gallery3d.ui.GLView;
import com.android.gallery3d.ui.PositionController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows the features of the map in the map view and handles their selection: taps on features
 * and popups, selecting by id, and keeping the drawers in step with feature changes.
 */
public class FeatureViewController
{
	/** Half the side of the square around a tap that hits a feature, in dp. */
	private static final float HIT_SLOP_DP = 22.0f;

	private final ViewMapActivity activity;
	private final FeatureView view;
	/**
	 * Keeps the receivers from being registered twice, or unregistered when they were never
	 * registered.
	 */
	private boolean receiversRegistered = false;
	/**
	 * Set by destroy; after that, queued broadcasts and later resume calls do nothing.
	 */
	private boolean destroyed = false;

	// The down event of the touch in progress, to tell a tap from a drag.
	private float downX;
	private float downY;
	private long downTime;
	/**
	 * True from a down event until the finger moves beyond touch slop, a second pointer comes
	 * down, or the gesture is cancelled.
	 */
	private boolean tapPossible = false;

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (destroyed || activity.isFinishing())
				return;

			if ("FeatureViewState.UPDATE_PROGRESS".equals(intent.getAction()))
			{
				activity.displayUpdatingView(true);
			}
			else if ("FeatureViewState.UPDATE_FINISHED".equals(intent.getAction()))
			{
				activity.displayUpdatingView(false);
				// The extra defaults to false, so a finish broadcast without it shows no warning.
				if (intent.getBooleanExtra("WARN_MAX_FEATURES", false))
					activity.warnAboutMaxFeatureLimit();
			}
			invalidateMap();
		}
	};

	private final BroadcastReceiver featureReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Changes that arrive while the activity has no map are not kept; the next resume
			// refreshes the state instead.
			if (destroyed || activity.getMap() == null)
				return;

			String action = intent.getAction();
			// The id extra is cast to UUID; a broadcast without it gets null.
			UUID featureId = intent.hasExtra(GeometryFeature.FEATURE_ID)
					? (UUID) intent.getSerializableExtra(GeometryFeature.FEATURE_ID) : null;
			FeatureViewState state = FeatureViewState.instance;

			// A batch change reloads all features and carries no id, so it is checked before the
			// null id test.
			if (GeometryFeature.MULTIPLE_FEATURES_UPDATED.equals(action))
			{
				state.refresh(activity, true);
			}
			else if (featureId == null)
			{
				return;
			}
			else if (Placemark.PLACEMARK_ADDED.equals(action))
			{
				state.addPlacemark(featureId);
			}
			else if (Placemark.PLACEMARK_UPDATED.equals(action))
			{
				// An update for a feature with no drawer yet is handled as an addition, so the
				// drawer appears even if the added broadcast was never received.
				if (state.getDrawer(featureId) == null)
					state.addPlacemark(featureId);
				else
					state.showPlacemark(featureId);
			}
			else if (MapFeatureGeometry.ADDED.equals(action))
			{
				state.addGeometry(featureId);
			}
			else if (MapFeatureGeometry.UPDATED.equals(action) || MapFeatureGeometry.GEOMETRY_UPDATED.equals(action))
			{
				if (state.getDrawer(featureId) == null)
					state.addGeometry(featureId);
				else
					state.showFeature(featureId);
			}
			else if (Placemark.PLACEMARK_DELETED.equals(action) || MapFeatureGeometry.DELETED.equals(action))
			{
				state.deleteFeature(featureId);
			}
			invalidateMap();
		}
	};

	public FeatureViewController(ViewMapActivity activity)
	{
		this.activity = activity;
		// The overlay follows the map view's position controller, so the map view must exist when
		// this controller is built.
		this.view = new FeatureView(activity.getMapView().getPositionController());
		// Refresh is given false here and in resume, and true only for a MULTIPLE_FEATURES_UPDATED
		// broadcast.
		FeatureViewState.instance.refresh(activity, false);
	}

	public GLView getView()
	{
		return view;
	}

	private void invalidateMap()
	{
		MapView mapView = activity.getMapView();
		if (mapView != null)
			mapView.invalidate();
	}

	private void registerReceivers()
	{
		if (receiversRegistered)
			return;
		// Both receivers use the application context's LocalBroadcastManager, so only broadcasts
		// sent inside this app's process reach them.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AllabexMaps.getAppContext());

		IntentFilter progressFilter = new IntentFilter();
		progressFilter.addAction("FeatureViewState.UPDATE_PROGRESS");
		progressFilter.addAction("FeatureViewState.UPDATE_FINISHED");
		manager.registerReceiver(progressReceiver, progressFilter);

		IntentFilter featureFilter = new IntentFilter();
		featureFilter.addAction(GeometryFeature.MULTIPLE_FEATURES_UPDATED);
		featureFilter.addAction(Placemark.PLACEMARK_ADDED);
		featureFilter.addAction(Placemark.PLACEMARK_UPDATED);
		featureFilter.addAction(Placemark.PLACEMARK_DELETED);
		featureFilter.addAction(MapFeatureGeometry.ADDED);
		featureFilter.addAction(MapFeatureGeometry.UPDATED);
		featureFilter.addAction(MapFeatureGeometry.DELETED);
		featureFilter.addAction(MapFeatureGeometry.GEOMETRY_UPDATED);
		manager.registerReceiver(featureReceiver, featureFilter);

		receiversRegistered = true;
	}

	private void unregisterReceivers()
	{
		if (!receiversRegistered)
			return;
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AllabexMaps.getAppContext());
		manager.unregisterReceiver(progressReceiver);
		manager.unregisterReceiver(featureReceiver);
		receiversRegistered = false;
	}

	public void pause()
	{
		unregisterReceivers();
	}

	public void resume()
	{
		// A destroyed controller never registers again, so its receivers can't outlive destroy.
		if (destroyed)
			return;
		registerReceivers();
		FeatureViewState state = FeatureViewState.instance;
		state.refresh(activity, false);
		// A load that finished while paused sent its broadcast to no one.
		activity.displayUpdatingView(state.isUpdating());
		invalidateMap();
	}

	public void destroy()
	{
		destroyed = true;
		unregisterReceivers();
	}

	/**
	 * Makes the next refresh load the features again, even for the same map.
	 */
	public void invalidateState()
	{
		FeatureViewState.instance.mapId = null;
	}

	/**
	 * After a rotation the popups are laid out again for the new view size.
	 */
	public void deviceRotated()
	{
		for (GeometryFeatureDrawer drawer : FeatureViewState.instance.getDrawers())
		{
			if (drawer.isVisible())
				drawer.invalidateTexture();
		}
		invalidateMap();
	}

	/**
	 * Handles a tap on a feature or a popup. Other touches, and taps that hit nothing, are left
	 * to the map.
	 */
	public boolean handleTouchEvent(MotionEvent event)
	{
		// Every case returns false except a recognised tap that hits something, so the map view
		// still gets drags, pinches and taps that miss.
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downTime = event.getEventTime();
				tapPossible = true;
				return false;

			case MotionEvent.ACTION_MOVE:
				if (tapPossible)
				{
					int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
					// Distance is measured from the down point, so a slow drift past the slop also
					// ends the tap; for example, 10 px away with a slop of 8 px.
					if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop)
						tapPossible = false;
				}
				return false;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				tapPossible = false;
				return false;

			case MotionEvent.ACTION_UP:
				boolean tap = tapPossible
						&& event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
				tapPossible = false;
				if (!tap || !activity.isFeatureSelectionEnabled())
					return false;
				return handleTap(event.getX(), event.getY());

			default:
				return false;
		}
	}

	private boolean handleTap(float x, float y)
	{
		MapView mapView = activity.getMapView();
		if (mapView == null)
			return false;
		// The same position controller matrix goes to every hit test below; without one, nothing
		// can be tested.
		Matrix matrix = mapView.getPositionController().getMatrix();
		if (matrix == null)
			return false;

		FeatureViewState state = FeatureViewState.instance;
		List<GeometryFeatureDrawer> drawers = state.getDrawers();

		// A tap on a popup opens its feature. The last drawn popup is on top.
		for (int i = drawers.size() - 1; i >= 0; --i)
		{
			GeometryFeatureDrawer drawer = drawers.get(i);
			Rect popup = drawer.getPopupBounds(matrix);
			if (popup != null && popup.contains((int) x, (int) y))
			{
				openFeature(drawer);
				return true;
			}
		}

		// HIT_SLOP_DP times the density gives half the frame side in pixels; for example, 22 dp at
		// density 2 is 44 px, so the frame is 88 px square around the tap.
		int slop = Math.round(HIT_SLOP_DP * GraphicsUtils.SCREEN_DENSITY);
		Rect hitFrame = new Rect((int) x - slop, (int) y - slop, (int) x + slop, (int) y + slop);

		// Placemarks are hit-tested by their icons, topmost first.
		for (int i = drawers.size() - 1; i >= 0; --i)
		{
			GeometryFeatureDrawer drawer = drawers.get(i);
			// Only placemark drawers are tested here; lines and areas are left to the GL hit test.
			if (drawer instanceof PlacemarkDrawer && drawer.hitTest(hitFrame, matrix) != null)
			{
				selectDrawer(drawer, null);
				return true;
			}
		}

		// Lines and areas are hit-tested by the GL map drawer.
		MapDrawerHitTestData hit = GLDrawerManager.getManager().hitTest(hitFrame, matrix);
		if (hit != null && hit.getFeatureId() != null)
		{
			GeometryFeatureDrawer drawer = null;
			try
			{
				// The hit id is a string; a malformed one throws IllegalArgumentException, which
				// is treated as no hit.
				drawer = state.getDrawer(UUID.fromString(hit.getFeatureId()));
			}
			catch (IllegalArgumentException e)
			{
				drawer = null;
			}
			if (drawer != null)
			{
				MapDrawerPoint touch = hit.getTouchPoint();
				// The GL touch point, when there is one, is passed to selectDrawer as the screen
				// position of the selection.
				selectDrawer(drawer, touch != null ? new float[] { touch.getVx(), touch.getVy() } : null);
				return true;
			}
		}

		// A tap on nothing closes the popups, and the map still gets the tap.
		hideAllPopups();
		return false;
	}

	private void selectDrawer(GeometryFeatureDrawer drawer, float[] screenPos)
	{
		FeatureViewState state = FeatureViewState.instance;
		// With a GL map drawer the state selects the feature itself. Without one, every drawer's
		// selected flag in the state is set, true only for this drawer, so earlier selections are
		// cleared.
		if (GLDrawerManager.getManager().getMapDrawer() != null)
		{
			state.selectFeature(drawer, screenPos);
		}
		else
		{
			for (GeometryFeatureDrawer other : state.getDrawers())
				state.setDrawerSelected(other, other == drawer, other == drawer ? screenPos : null);
		}
		state.bringToFront(drawer);
		// Each drawer's own selected flag is set too, so one drawer ends up selected in both
		// places.
		for (GeometryFeatureDrawer other : state.getDrawers())
			other.setSelected(other == drawer);
		invalidateMap();
	}

	private void openFeature(GeometryFeatureDrawer drawer)
	{
		Intent intent = new Intent(activity, EditFeatureActivity.class);
		ArrayList<String> featureList = new ArrayList<>();
		featureList.add(drawer.getFeatureId().toString());
		intent.putExtra("FEATURE_ID_TAG_LIST", featureList);
		activity.startActivity(intent);
	}

	/**
	 * Centres the map on the feature and selects it. False if the feature has no drawer on this
	 * map.
	 */
	public boolean selectFeatureById(UUID featureId)
	{
		if (featureId == null)
			return false;
		GeometryFeatureDrawer drawer = FeatureViewState.instance.getDrawer(featureId);
		if (drawer == null)
			return false;

		// The map centres on the feature only for placemarks or when a GL map drawer exists;
		// otherwise the map keeps its position and the feature is only selected.
		float[] point = (drawer instanceof PlacemarkDrawer || GLDrawerManager.getManager().getMapDrawer() != null)
				? drawer.getPoint() : null;
		MapView mapView = activity.getMapView();
		if (point != null && mapView != null)
		{
			PositionController pc = mapView.getPositionController();
			pc.setPosition(point[0], point[1], pc.getScale(), true);
		}
		selectDrawer(drawer, null);
		return true;
	}

	public void hideAllPopups()
	{
		FeatureViewState state = FeatureViewState.instance;
		for (GeometryFeatureDrawer drawer : state.getDrawers())
		{
			// The selection is cleared in the state, on each drawer, and in the GL drawer when
			// there is one.
			state.setDrawerSelected(drawer, false, null);
			drawer.setSelected(false);
		}
		if (GLDrawerManager.getManager().getMapDrawer() != null)
			GLDrawerManager.getManager().deselectAll();
		invalidateMap();
	}

	/**
	 * The map location at the centre of the view, or null when the centre is off the map or the
	 * map has no georeferencing.
	 */
	public Location getLocationAtViewCenter()
	{
		MapView mapView = activity.getMapView();
		Map map = activity.getMap();
		if (mapView == null || map == null)
			return null;
		// The view's last reported map point stands for the centre; a point off the map returns
		// null before any georeferencing is looked up.
		MapPoint center = mapView.getLastMapPoint();
		if (center == null || !map.pointIsOnMap(center))
			return null;
		Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
		if (georeferencing == null)
			return null;
		return georeferencing.convertMapPointToLocation(center);
	}

	/**
	 * Shows a newly saved placemark: its drawer is added on top and opened.
	 */
	public void doAddPlacemarkAnimation(Placemark placemark)
	{
		if (placemark == null || destroyed)
			return;
		FeatureViewState state = FeatureViewState.instance;
		// A drawer is added only when none exists for this id, so a placemark already added by a
		// broadcast is not added again.
		UUID id = placemark.geometryFeatureId;
		if (state.getDrawer(id) == null)
			state.addPlacemark(id);
		GeometryFeatureDrawer drawer = state.getDrawer(id);
		if (drawer != null)
			selectDrawer(drawer, null);
		invalidateMap();
	}
}
