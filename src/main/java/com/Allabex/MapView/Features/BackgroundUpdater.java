/*
 * Builds drawers for a map's features on a background thread and hands them to the shared
 * FeatureViewState. It loads the lines, polygons and placemarks of the map, or of every map in its
 * collection. Unless unlimited is set, it caps how many it takes, then creates a drawer for each
 * visible feature and registers it through FeatureViewState.instance.addDrawer. Progress and
 * completion go out as local broadcasts. Only the task currently stored as
 * FeatureViewState.instance.updater broadcasts, so a task replaced by a newer load stays silent.
 */
package com.Allabex.MapView.Features;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Allabex.AllabexMaps;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the Geometry drawers in the background; Will send a UPDATE_PROGRESS intent for progress updates
 * and UPDATE_FINISHED when done.
 */
class BackgroundUpdater extends BaseAsyncTask
{
	/**
	 * When true, every line, polygon and placemark is taken. When false, lines and polygons
	 * together are capped at 100 and placemarks at 1000.
	 */
	private final boolean unlimited;

	private final Map map;
	private final Georeferencing georeferencing;

	/**
	 * Written in background and read in onPostExecute, which sends it as the WARN_MAX_FEATURES
	 * extra.
	 */
	public boolean mAtMaxGeometryFeatures = false;

	@Override
	protected void onProgressUpdate( Object[] progress )
	{
		Integer[] values = (Integer[]) progress;

		// A cancelled task, or one that FeatureViewState has replaced, must not report progress
		// for a map that is no longer loading.
		if ( !isCancelled() && this == FeatureViewState.instance.updater )
		{
			Intent i = new Intent( "FeatureViewState.UPDATE_PROGRESS" );
			i.putExtra( "PROGRESS", values[ 0 ].intValue() );
			LocalBroadcastManager.getInstance( AllabexMaps.getCurrentInstance() ).sendBroadcast( i );
		}
	}

	BackgroundUpdater( Map map, boolean unlimited )
	{
		// The map is fetched again by its id through DatabaseHelper, while the georeferencing is
		// computed from the map object that was passed in.
		this.map = DatabaseHelper.getForId( Map.class, map.mapId );
		this.georeferencing = MapGeometry.getInstance().getGeoreferencingForMap( map );
		this.unlimited = unlimited;
	}

	@Override
	public ETaskResult background( final Object[] params )
	{
		// A null or empty collection list means a standalone map, so only that map's features are
		// loaded.
		final List< Map > maps = MapCollections.mapsInCollection( map );
		final Folder.FolderItemsByType features;
		if ( maps == null || maps.isEmpty() )
			features = GeometryFeature.getAllGeometryFeaturesForMapId( map.mapId );
		else
			features = MapCollections.getAllFeaturesForMapCollection( map );

		final Size size = map.sizeInPixels();
		List< GeometryFeature > sortedFeatures = new ArrayList< GeometryFeature >();

		final int MAX_GEOMETRY_FEATURES = 100;
		final int MAX_PLACEMARK_FEATURES = 1000;

		if ( unlimited )
		{
			sortedFeatures.addAll( features.mLines );
			sortedFeatures.addAll( features.mPolygons );
		}
		else
		{
			if ( features.mLines.size() > 0 )
			{
				// Lines are taken first, so they use up the shared geometry cap before polygons
				// get any of it.
				int lineCount = features.mLines.size() > MAX_GEOMETRY_FEATURES ? MAX_GEOMETRY_FEATURES : features.mLines.size();
				sortedFeatures.addAll( features.mLines.subList( 0, lineCount ) );
			}

			if ( features.mPolygons.size() > 0 )
			{
				// Polygons get only what the lines left of the cap. Example: 70 lines and 50
				// polygons give polyCount 30, so 100 features in total. With 150 lines, polyCount
				// is 0 and subList(0, 0) adds nothing.
				int polyCount = MAX_GEOMETRY_FEATURES - sortedFeatures.size();
				polyCount = features.mPolygons.size() > polyCount? polyCount : features.mPolygons.size();
				sortedFeatures.addAll( features.mPolygons.subList( 0, polyCount ) );
			}
		}

		// Flag when the geometry feature limit has been reached
		mAtMaxGeometryFeatures = sortedFeatures.size() == MAX_GEOMETRY_FEATURES;


		// Invisible features get no drawer and send no progress. On cancel the loop returns
		// SUCCESS at once, and drawers already added stay registered.
		for ( final GeometryFeature feat : sortedFeatures )
		{
			if ( !isCancelled() )
			{
				if ( ( (MapFeatureGeometry) feat ).isVisible )
				{
					GeometryFeatureDrawer addDrawer = FeatureViewState.createGeometryDrawer( (MapFeatureGeometry) feat, georeferencing );

					if ( addDrawer != null )
						FeatureViewState.instance.addDrawer( feat.geometryFeatureId, addDrawer );

					// The value is always 0, so the PROGRESS extra signals that work happened
					// rather than how much.
					throttledProgress( new Integer[] { 0 } );
				}
			}
			else
				return ETaskResult.SUCCESS;
		}

		List< Placemark > sortedPlacemarks = new ArrayList< Placemark >();

		if ( unlimited )
			sortedPlacemarks.addAll( features.mPlacemarks );
		else
		{
			if ( features.mPlacemarks.size() > 0 )
			{
				int placemarkCount = features.mPlacemarks.size() > MAX_PLACEMARK_FEATURES ? MAX_PLACEMARK_FEATURES : features.mPlacemarks.size();
				sortedPlacemarks.addAll( features.mPlacemarks.subList( 0, placemarkCount) );
				// The placemark cap sets the flag only if the geometry cap has not already set it.
				// Example: 1200 placemarks give 1000 drawers and the flag becomes true.
				if ( !mAtMaxGeometryFeatures ) mAtMaxGeometryFeatures = sortedPlacemarks.size() == MAX_PLACEMARK_FEATURES;
			}
		}

		for ( final Placemark placemark : sortedPlacemarks )
		{
			if ( !isCancelled() )
			{
				if ( placemark.isVisible )
				{
					GeometryFeatureDrawer addDrawer = FeatureViewState.createPlacemarkDrawer( placemark, georeferencing, size );

					if ( addDrawer != null )
						FeatureViewState.instance.addDrawer( placemark.geometryFeatureId, addDrawer );

					throttledProgress( new Integer[] { 0 } );
				}
			}
			else
				return ETaskResult.SUCCESS;
		}

		return ETaskResult.SUCCESS;
	}

	@Override
	protected void onPostExecute( Object res )
	{
		// Clearing the updater reference makes FeatureViewState.isUpdating return false before
		// UPDATE_FINISHED is broadcast.
		if ( this == FeatureViewState.instance.updater )
		{
			boolean atMaxFeatures = FeatureViewState.instance.updater.mAtMaxGeometryFeatures;

			FeatureViewState.instance.updater = null;

			Intent i = new Intent( "FeatureViewState.UPDATE_FINISHED" );
			i.putExtra( "WARN_MAX_FEATURES", atMaxFeatures );
			LocalBroadcastManager.getInstance( AllabexMaps.getCurrentInstance() ).sendBroadcast( i );
		}
	}
}
