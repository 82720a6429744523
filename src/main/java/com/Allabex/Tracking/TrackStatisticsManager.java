/*
 * Process-wide cache of computed track statistics keyed by feature id. statisticsForLine builds
 * and computes a TrackStatistics from the feature's stored geometry on first request. A local
 * broadcast receiver drops one entry when a feature's geometry is updated or deleted, and clears
 * the whole cache when multiple features change, so the next request recomputes.
 */
package com.Allabex.Tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.Allabex.Model.GeometryData;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Tracking.Generated.TrackStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrackStatisticsManager {

    private Map<UUID, TrackStatistics> cachedStatistics = new HashMap<UUID, TrackStatistics>();

    private static TrackStatisticsManager sInstance;

    /**
     * Lazily creates one instance, and only the context from the first call is used to register
     * the receiver; later contexts are ignored.
     */
    public static TrackStatisticsManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new TrackStatisticsManager(context);
        }

        return sInstance;
    }

    private TrackStatisticsManager(Context context) {
        // Create our listener
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MapFeatureGeometry.DELETED);
        intentFilter.addAction(MapFeatureGeometry.UPDATED);
        intentFilter.addAction("GEOMETRY_UPDATED");
        intentFilter.addAction("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");

        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (MapFeatureGeometry.UPDATED.equals(action) || MapFeatureGeometry.DELETED.equals(action) || 
                    "GEOMETRY_UPDATED".equals(action)) {
                    // If FEATURE_ID is absent the id is null, the map has no matching entry, and
                    // nothing is removed.
                    UUID featureId = (UUID) intent.getExtras().get("FEATURE_ID"); 
                    clearCachedStatisticsForLine(featureId);
                } else if ("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED".equals(action)) {
                    clearAllCachedStatistics();
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);
    }

    public TrackStatistics statisticsForLine(UUID featureId) {
        TrackStatistics stats = cachedStatistics.get(featureId);
        // Geometry is fetched even on a cache hit. A cached entry is returned regardless, but on a
        // miss with null or empty geometry the method returns null.
        byte[] geometryData = GeometryData.getBinaryDataForFeature(featureId);

        if (stats == null && geometryData != null && geometryData.length > 0) {
            // Get settings for calculating statistics
            TrackStatisticsSettings settings = new TrackStatisticsSettings();
            // -1 is passed as the calculated horizontal accuracy. Settings are re-read on each
            // miss, so changed preferences affect only entries computed afterward.
            stats = TrackStatistics.create(-1, settings.mElevationGainThreshold, settings.mMovingThreshold, settings.mSmoothData);
            stats.setTrack(geometryData);
            stats.compute();
            cachedStatistics.put(featureId, stats);
        }

        return stats;
    }

    public void clearCachedStatisticsForLine(UUID id) {
        if (cachedStatistics.containsKey(id)) {
            cachedStatistics.remove(id);
        }
    }

    public void clearAllCachedStatistics() {
        cachedStatistics.clear();
    }
}
