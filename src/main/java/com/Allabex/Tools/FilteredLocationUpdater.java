/*
 * Runs a location source through an accuracy filter built from the track filter settings. Each raw
 * fix goes to the TrackPointFilter, which also holds the point callback, and every filter result
 * goes to the FilterResultCallback. The started flag gates the location callback, so fixes are
 * only processed between startLocationUpdates and stopLocationUpdates.
 */
package com.Allabex.Tools;

import android.location.Location;

import kotlin.jvm.internal.Intrinsics;

import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.GPS.LocationUpdater;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Tracking.Generated.TrackPointCallback;
import com.Allabex.Tracking.Generated.TrackPointFilter;
import com.Allabex.Tracking.Generated.TrackPointFilterResult;
import com.Allabex.Tracking.Generated.TrackSatellite;
import com.Allabex.Tracking.TrackFilterSettings;

import java.util.ArrayList;

/**
 * Class for dealing with respecting the in-app settings regarding accuracy
 */

public final class FilteredLocationUpdater {

	/**
	 * Starts the source, then publishes the last known fix straight to the point callback without
	 * filtering, so the consumer gets a position at once. The flag is set last, so fixes arriving
	 * before it is set are ignored by the callback.
	 */
	public final void startLocationUpdates()
	{
		this.locationUpdater.startUpdatingLocation();

		Location lastLocation = locationUpdater.getLastLocation();
		if (lastLocation != null) {
			// Push the last location update.
			TrackPoint trackPoint = ImportExportConverter.LocationToTrackPoint(lastLocation);
			pointAddedCallback.trackPointPublished(trackPoint);
		}

		started = true;

	}

	public final void stopLocationUpdates()
	{
		// Clears the flag after stopping so any fix still delivered later is ignored.
		this.locationUpdater.stopUpdatingLocation();

		started = false;

	}

	public final Location getLastLocation()
	{
		return this.locationUpdater.getLastLocation();

	}

	/**
	 * Builds the filter from the settings' thresholds and gives it the point callback. The
	 * location callback and the updater are then created, with the updater using the fast-fix
	 * accuracy strategy. Null arguments fail the Intrinsics checks immediately.
	 */
	public FilteredLocationUpdater(TrackFilterSettings filterSettings, final TrackPointCallback pointAddedCallback, final FilterResultCallback filterResultCallback)
	{
		super();

		Intrinsics.checkParameterIsNotNull(filterSettings, "filterSettings");

		Intrinsics.checkParameterIsNotNull(pointAddedCallback, "pointAddedCallback");

		Intrinsics.checkParameterIsNotNull(filterResultCallback, "filterResultCallback");

		this.pointAddedCallback = pointAddedCallback;

		TrackPointFilter trackPointFilter = TrackPointFilter.create(filterSettings.mHorizontalAccuracyThreshold, filterSettings.mDistanceThreshold, filterSettings.mTimeThreshold, filterSettings.mSatelliteOnly, filterSettings.mIgnoreSuspiciousFixes, this.pointAddedCallback);
		Intrinsics.checkExpressionValueIsNotNull(trackPointFilter, "TrackPointFilter.create(\u2026      pointAddedCallback)");
		this.trackPointFilter = trackPointFilter;

		this.locationCallback = new LocationUpdater.LocationUpdaterCallback() {
			public void onLocationUpdated(Location location, ArrayList<TrackSatellite> satelliteInfo) {
				Intrinsics.checkParameterIsNotNull(satelliteInfo, "<anonymous parameter 1>");
				if (FilteredLocationUpdater.this.started) {
					Location currentLocation = location;
					// Null fixes are skipped without producing any filter result.
					if (currentLocation != null) {
						new StringBuilder("Updating Location: ").append(currentLocation.toString());
						TrackPoint trackPoint = ImportExportConverter.LocationToTrackPoint(currentLocation);

						ArrayList<TrackSatellite> satellites = new ArrayList<>();

						// The fix is converted to a TrackPoint and passed to the filter along with
						// a new empty satellite list. The result is forwarded whether or not the
						// point was kept.
						TrackPointFilterResult result = FilteredLocationUpdater.this.trackPointFilter.addTrackPoint(trackPoint, satellites);
						FilterResultCallback callback = filterResultCallback;
						Intrinsics.checkExpressionValueIsNotNull(result, "result");
						callback.onFilterResult(result);

					}
				}
			}
		};

		LocationUpdater locationUpdater = LocationUpdater.create(LocationUpdater.Strategy.ACCURATE_FAST_FIX, this.locationCallback);
		this.locationUpdater = locationUpdater;

	}

	private final TrackPointFilter trackPointFilter;
	private final LocationUpdater locationUpdater;
	private final LocationUpdater.LocationUpdaterCallback locationCallback;
	private final TrackPointCallback pointAddedCallback;
	private boolean started;

	public interface FilterResultCallback {
		void onFilterResult(TrackPointFilterResult result);
	}


}
