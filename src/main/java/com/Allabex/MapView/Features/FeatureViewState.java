/*
 * Holds the one shared set of feature drawers for the map on screen, plus the list of drawers
 * whose popups are shown. refresh checks whether the map or the unlimited-features preference
 * changed. If so, it resets GLDrawerManager and stops any running BackgroundUpdater. loadMap then
 * creates empty drawer collections and starts a new updater, which fills them through addDrawer.
 * Later edits arrive through addPlacemark, addGeometry, showFeature, showPlacemark, removeFeature
 * and deleteFeature. Methods that touch the drawer collections are synchronized, either directly
 * or through their synchronized callers, because the updater adds drawers from a worker thread.
 */
package com.Allabex.MapView.Features;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.Allabex.Api.MapDrawer.Generated.MapDrawerPoint;
import com.Allabex.AllabexMaps;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.Utilities.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

class FeatureViewState
{
	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	static final FeatureViewState instance = new FeatureViewState();

	/**
	 * Attempts to make a placemark drawer if the feature is possible to draw
	 * @param placemark - Placemark to be drawn
	 * @return PlacemarkDrawer (null if the feature isn't drawable)
	 */
	static PlacemarkDrawer createPlacemarkDrawer( Placemark placemark, Georeferencing geo, Size mapSize )
	{
		// Returns null when there is no GPS point, no georeferencing, a failed conversion, or a
		// point outside the map. The bounds include the edges: on an 800x600 map, x = 800 is
		// accepted and x = 820 is rejected.
		if (placemark == null)
			return null;

		if ( placemark.getGpsPoint() != null && geo != null )
		{
			final MapPoint worldPos = geo.convertVertexToMapPoint( placemark.getGpsPoint() );

			if ( worldPos == null )
				return null;
			else if ( worldPos.x < 0 || worldPos.x > mapSize.getWidth() || worldPos.y < 0 || worldPos.y > mapSize.getHeight() )
				return null;
			else
			{
				PlacemarkDrawer dr = new PlacemarkDrawer();
				dr.setFeature(placemark, Collections.singletonList( worldPos), null );
				return dr;
			}
		}
		return null;
	}

	/**
	 * Attempts to make a GeometryFeatureDrawer for the specified Feature
	 * @param geomFeat - Geometry feature to be drawn
	 * @return GeometryFeatureDrawer (null if the feature isn't drawable)
	 */
	static GeometryFeatureDrawer createGeometryDrawer( MapFeatureGeometry geomFeat, Georeferencing geo )
	{
		// Always builds a GLDrawer for non-null input. Its setFeature also registers the feature
		// with the GL map drawer, so creating the drawer has that side effect.
		if ( geomFeat == null || geo == null )
			return null;

		GLDrawer dr;

		dr = new GLDrawer();

		dr.setFeature( geomFeat, null, geo );

		return dr;
	}


	/**
	 * The preference value used by the last load. Comparing it in refresh reloads the features
	 * when the setting is toggled.
	 */
	private boolean unlimitedFeatures = false;
	BackgroundUpdater updater = null;

	private ViewMapActivity activity = null;
	UUID mapId = null;
	List<UUID> mapIds = null;
	Size mapSize = null;
	Georeferencing georeferencing = null;
	/**
	 * drawersById and drawers stay null until the first loadMap. The order of drawers is the draw
	 * order, and bringToFront moves a drawer to the end.
	 */
	HashMap<UUID, GeometryFeatureDrawer> drawersById;
	ArrayList<GeometryFeatureDrawer> drawers;
	/**
	 * Drawers whose popups are shown, newest first, holding at most 20.
	 */
	LinkedList<GeometryFeatureDrawer> visibleDrawers = new LinkedList<GeometryFeatureDrawer>();

	final void refresh( ViewMapActivity activity, boolean force )
	{
		this.activity = activity;
		final Map map = activity.getMap();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( AllabexMaps.getAppContext() );
		
		final boolean unlimited = prefs.getBoolean( "MAP_VIEW_UNLIMITED_FEATURES", false );
		
		// On the first call mapId is null, so equals fails and the map loads.
		if ( force || !map.mapId.equals( mapId ) || unlimited != unlimitedFeatures )
		{
			GLDrawerManager.getManager().reset();

			Georeferencing geo = MapGeometry.getInstance().getGeoreferencingForMap( map );
			// set up the GL drawer manager for the new map
			GLDrawerManager.getManager().setGeoRef( geo );
			
			unlimitedFeatures = unlimited;
			
			// The old task is cancelled and then polled every 100 ms until it stops. This keeps it
			// from adding drawers into the new collections, but it blocks the calling thread while
			// it waits.
			if ( updater != null && !updater.isCancelled() )
			{
				updater.cancel( true );
				
				while ( updater.isRunning() )
				{
					try 
					{
						Thread.sleep( 100 );
					} 
					catch ( InterruptedException e ) 
					{
						new StringBuilder( "update: interrupted exception: " ).append( e.getMessage() );
					}
				}
			}
			
			loadMap( map );
		}
	}

	private synchronized void loadMap( Map map )
	{
		mapId = map.mapId;
		
		// mapIds lists every map in the collection, or only this map when it has no collection.
		List<Map> maps = MapCollections.mapsInCollection( map );
		if ( maps == null || maps.isEmpty() )
			maps = Collections.singletonList( map );
		mapIds = new ArrayList< UUID >( maps.size() );
		for ( Map m : maps )
			mapIds.add( m.mapId );
		
		this.mapSize = map.sizeInPixels();
		this.georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
		
		drawersById = new HashMap<UUID, GeometryFeatureDrawer>();
		drawers = new ArrayList<GeometryFeatureDrawer>();
		visibleDrawers.clear();

		// The updater must start after the new collections exist, because its addDrawer calls
		// write into them.
		updater = new BackgroundUpdater( map, unlimitedFeatures );
		// THREAD_POOL_EXECUTOR lets the load run in parallel with other AsyncTasks instead of
		// queuing on the serial default executor.
		updater.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null );
	}

	final boolean isUpdating()
	{
		return updater != null;
	}

	final synchronized void addDrawer( UUID featureId, GeometryFeatureDrawer drawer )
	{
		drawersById.put( featureId, drawer );
		drawers.add( drawer );
	}

	/**
	 * Returns a copy, so a renderer can iterate over it while the updater keeps adding drawers.
	 */
	final synchronized List<GeometryFeatureDrawer> getDrawers()
	{
		return new ArrayList<GeometryFeatureDrawer>( drawers );
	}

	synchronized void addPlacemark( UUID featureId )
	{
		addFeatureDrawer( featureId, DatabaseHelper.getForId( Placemark.class, featureId ) );
	}

	final synchronized void addGeometry( UUID featureId )
	{
		addFeatureDrawer( featureId, DatabaseHelper.getForId( MapFeatureGeometry.class, featureId ) );
	}

	/**
	 * Moving the drawer to the end makes it draw last, on top of the others, in
	 * FeatureView.render.
	 */
	final synchronized void bringToFront( GeometryFeatureDrawer drawer )
	{
		drawers.remove( drawer );
		drawers.add( drawer );
	}

	/**
	 * Drops the drawer if the feature is gone, hidden, or a geometry with no geometry. Otherwise
	 * it only pushes the updated feature to the GL map drawer and creates no new drawer entry.
	 */
	private void updateFeature( UUID featureId, GeometryFeature feature )
	{
		if ( feature == null || !feature.isVisible ||
				feature instanceof MapFeatureGeometry && !((MapFeatureGeometry)feature).hasGeometry() )
		{
			removeDrawer( featureId );
		}
		else
		{
			GLDrawerManager.getManager().addFeature( feature );
		}
	}
	
	final synchronized void showPlacemark( UUID placemarkId )
	{
		updateFeature( placemarkId, DatabaseHelper.getForId( Placemark.class, placemarkId ) );
	}
	
	final synchronized void showFeature(UUID featureId)
	{
		// While a track is recording and the id is that track's line, the tracking fragment's
		// in-memory track is used instead of the database copy.
		MapFeatureGeometry feature = 
			activity.mBottomPanel.getTrackingFragment().isTrackRunning() && 
			activity.mBottomPanel.getTrackingFragment().isTrackingLine( featureId ) 
		?
			activity.mBottomPanel.getTrackingFragment().getCurrentTrack()
		:
			DatabaseHelper.getForId( MapFeatureGeometry.class, featureId );
			
		updateFeature( featureId, feature );
	}
	
	/**
	 * An unknown id does nothing. A known id is removed from the id map, the draw list and the
	 * visible list.
	 */
	private void removeDrawer( UUID featureId )
	{
		GeometryFeatureDrawer drawer = drawersById.get( featureId );
		if ( drawer != null )
		{
			drawersById.remove( featureId );
			drawers.remove( drawer );
			int ix = visibleDrawers.indexOf( drawer );
			if ( ix >= 0 )
				visibleDrawers.remove( ix );
		}
	}
	
	final synchronized void removeFeature( UUID featureId )
	{
		removeDrawer( featureId );
	}

	/**
	 * Unlike removeFeature, this also removes a GL-backed feature from the native map drawer.
	 */
	final synchronized void deleteFeature( UUID featureId )
	{
		GeometryFeatureDrawer drawer = drawersById.get( featureId );
		if ( drawer instanceof GLDrawer )
			((GLDrawer) drawer).removeInMapDrawer();
		removeDrawer( featureId );
	}

	final synchronized GeometryFeatureDrawer getDrawer( UUID featureId )
	{
		return drawersById.get( featureId );
	}

	/**
	 * Selects the feature in the GL map drawer, then reads that drawer's popup visibility map.
	 * Each drawer's visible state is synced to it, with its popup location when shown or null when
	 * hidden.
	 */
	final synchronized void selectFeature( GeometryFeatureDrawer drawer, float[] screenPos )
	{
		final MapDrawerPoint drawerPoint;
		if ( screenPos != null )
			drawerPoint = new MapDrawerPoint( screenPos[ 0 ], screenPos[ 1 ] );
		else
			drawerPoint = null;
		GLDrawerManager.getManager().selectFeature( drawer.feature, drawerPoint );
		HashMap<String, Boolean> visibility = GLDrawerManager.getManager().getPopupsVisibility();
		for ( GeometryFeatureDrawer eachDrawer : getDrawers() )
		{
			boolean visible = visibility.get( eachDrawer.feature.geometryFeatureId.toString() );
			setDrawerSelected( eachDrawer, visible,
					visible ? GLDrawerManager.getManager().getLocation( eachDrawer.feature ) : null );
		}
	}

	final synchronized void setDrawerSelected( GeometryFeatureDrawer drawer, boolean selected, float[] screenPostion )
	{
		// setVisible runs even when the state does not change, so the position is still updated.
		// The visible list changes only when the state actually flips.
		final boolean unchanged = drawer.isVisible() == selected;
		drawer.setVisible( selected, screenPostion );
		if ( unchanged )
			return;

		if ( selected )
		{
			if ( !visibleDrawers.contains( drawer ) )
			{
				// Place at the front of the list
				visibleDrawers.push( drawer );

				// Remove end of list if it's too many.
				if ( visibleDrawers.size() > 20 )
				{
					GeometryFeatureDrawer toRemove = visibleDrawers.removeLast();
					toRemove.setVisible( false, screenPostion );
				}
			}
		}
		else
		{
			int ix = visibleDrawers.indexOf(drawer);
			if ( ix >= 0 )
				visibleDrawers.remove( ix );
		}
	}
	

	private FeatureViewState()
	{
	}

	/**
	 * Creates a drawer only for a visible feature: a placemark inside the map, or a geometry with
	 * vertices. The new drawer is registered and marked selected.
	 */
	private void addFeatureDrawer(UUID featureId, GeometryFeature feature)
	{
		if ( feature == null || !feature.isVisible )
			return;

		GeometryFeatureDrawer drawer = null;
		
		if ( feature instanceof Placemark )
		{
			// a placemark only gets a drawer if its GPS point lies within the map
			drawer = FeatureViewState.createPlacemarkDrawer( (Placemark) feature, georeferencing, mapSize );
		}
		else if ( feature instanceof MapFeatureGeometry )
		{
			// a geometry feature only gets a drawer if it has vertices
			if ( !((MapFeatureGeometry) feature).getVertices().isEmpty())
				drawer = FeatureViewState.createGeometryDrawer( (MapFeatureGeometry) feature, georeferencing );
		}

		if ( drawer != null )
		{
			drawersById.put(featureId, drawer);
			drawers.add( drawer );
			
			// The null position makes a GLDrawer fall back to getPoint when it draws its popup.
			FeatureViewState.instance.setDrawerSelected( 
					drawer, true, null );
		}
	}

}
