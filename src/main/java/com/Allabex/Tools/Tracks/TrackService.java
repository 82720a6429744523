/*
 * Records GPS tracks as a bound foreground service. A client binds, drives it through
 * startTrackForMap, setPaused and stopTracking, and reads state() after each STATE_UPDATED
 * broadcast. Fixes flow from the LocationUpdater into onLocationUpdate and through a native point
 * filter whose result sets the state. Points the filter publishes are appended to a track geometry
 * created on the first one. The static isStarted and mapId fields are shared by the receiver, the
 * filter callback and the crash handler, which use them to ignore events outside a recording and
 * to stop recording.
 */
package com.Allabex.Tools.Tracks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.GPS.LocationUpdater;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.Tracking.Generated.TrackGeneration;
import com.Allabex.Tracking.Generated.TrackPointCallback;
import com.Allabex.Tracking.Generated.TrackPointFilter;
import com.Allabex.Tracking.Generated.TrackPointFilterResult;
import com.Allabex.Tracking.Generated.TrackSatellite;
import com.Allabex.Tracking.TrackFilterSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Service for managing track recording state.
 */
public class TrackService extends Service {
    public static final String STATE_UPDATED = "TrackService.STATE_UPDATED";

    private static final String TAG = "TrackService";

    /**
     * True for TRACKING, WAITING_FOR_FIX and INACCURATE_FIX, so in READY or PAUSED the filter
     * callback drops published points.
     */
    public boolean isTracking() {
        return state != TrackServiceState.READY && state != TrackServiceState.PAUSED;
    }

    public TrackServiceState state() {
        return state;
    }

    /**
     * Returned from onBind so a client bound in the same process can call the service instance
     * directly.
     */
    public class Binder extends android.os.Binder {
        public TrackService getService(){
            return TrackService.this;
        }
    }

    private final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private LocationUpdater locationUpdater = null;
    private TrackGeneration trackGeneration = null;
    private TrackPointFilter pointFilter = null;

    /**
     * Static so the crash handler can tell whether a recording is active without a service
     * instance; set in startTrackForMap, cleared in stopTracking and onDestroy.
     */
    public static boolean isStarted = false;
    private static boolean crashHandlerInstalled = false;
    public static UUID mapId = null;

    public static final int TRACK_SERVICE_ID = 1;

    /**
     * Created from the first published point rather than at start, so a recording that never gets
     * a published point creates no track.
     */
    public MapFeatureGeometry mTrack = null;

    @Override
    public void onCreate() {
        // The receiver stays registered for the whole life of the service and is unregistered in
        // onDestroy; it listens only on the in-process local broadcast bus.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MapFeatureGeometry.DELETED);
        filter.addAction(MapFeatureGeometry.UPDATED);
        filter.addAction("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");

        // Register for relevant updates, to keep track of when we should stop tracking
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // As a safety measure, check for our known tracked geometry being removed
            // Ignore all messages before startTrack is called or after stopTracking is called
            if (!isStarted || mapId == null || mTrack == null)
            {
                return;
            }
            String action = intent.getAction();
            // A deletion may have removed the recorded track, so its existence is rechecked.
            // stopTracking resets state without broadcasting, so the change is broadcast here
            // explicitly.
            if ("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED".equals(action) || MapFeatureGeometry.DELETED.equals(action)) {
                // Stop tracking if the track being recorded no longer exists
                if (!mTrack.exists())
                {
                    stopTracking();
                    broadcastStateUpdate();
                }
            } else if (MapFeatureGeometry.UPDATED.equals(action)) {
                // We need to check if this is a track, and if so, if it's the track we're currently tracking
                // If so, we may want to update our status to ensure coordinates match whatever is in our display layer
                if (intent.hasExtra("FEATURE_ID")) {
                    // FEATURE_ID is cast to UUID; only updates to the line being recorded are
                    // acted on.
                    UUID maybeFeatureId = (UUID) intent.getExtras().get("FEATURE_ID");
                    if (isTrackingLine(maybeFeatureId)) {
                        MapFeatureGeometry checkLine = DatabaseHelper.getForId(MapFeatureGeometry.class, maybeFeatureId); // already updated
                        if (checkLine != null) {
                            // Swaps in the freshly loaded geometry so later points are appended to
                            // the current version; if the row is missing, the old object is kept.
                            mTrack = checkLine;
                        }
                    }
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a restarted service begins in READY with nothing recording.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

        // setState broadcasts READY to listeners before the foreground notification and location
        // updates are torn down.
        setState(TrackServiceState.READY);
        stopForeground(true);
        stopLocationUpdates();

        isStarted = false;
        mapId = null;
    }

    public boolean isTrackingLine(UUID maybeFeatureId) {
        return mTrack != null && mTrack.geometryFeatureId.equals(maybeFeatureId);
    }

    /**
     * Assigns state directly without a broadcast; callers that must inform listeners call setState
     * or broadcastStateUpdate afterwards.
     */
    private void resetTrackingState() {
        mapId = null;
        mTrack = null;
        state = TrackServiceState.READY;
    }

    public void startTrackForMap(Map map) {
        isStarted = true;
        // After the reset the state is READY, so the setState below always changes it and
        // broadcasts WAITING_FOR_FIX.
        resetTrackingState();

        setState(TrackServiceState.WAITING_FOR_FIX);

        // mapId must be set before showNotification, whose pending intent opens this map.
        mapId = map.mapId;

        TrackFilterSettings trackFilterSettings = new TrackFilterSettings();

        pointFilter = TrackPointFilter.create(
                trackFilterSettings.mHorizontalAccuracyThreshold,
                trackFilterSettings.mDistanceThreshold,
                trackFilterSettings.mTimeThreshold,
                trackFilterSettings.mSatelliteOnly,
                trackFilterSettings.mIgnoreSuspiciousFixes,
                new TrackPointCallback() {
                    @Override
                    public void trackPointPublished(TrackPoint point) {
                        // Points published while paused or after stopTracking are dropped; the map
                        // is reloaded for every point so its deletion is noticed.
                        if (isTracking() && mapId != null) {
                            Map map = DatabaseHelper.getForId(Map.class, mapId);

                            if (map == null) {
                                // Map was deleted during tracking, stop recording
                                Log.e(TAG, "Map appears to have been deleted while tracking");
                                stopTracking();
                                return;
                            }
                            // The first published point creates the track geometry and a
                            // TrackGeneration, which then goes with every later point of the same
                            // recording.
                            if (mTrack == null) {
                                mTrack = MapFeatureGeometry.createTrack(new MapFeatureGeometry(), map);
                                trackGeneration = TrackGeneration.create();
                                trackGeneration.startTrack();
                            }

                            mTrack.addLocationFixToGeometry(point, trackGeneration, true);
                        }
                    }
                }
        );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean maybeSaveDiagnostics = prefs.getBoolean("trackDiagnostics", false);
        // With the trackDiagnostics preference on, filter diagnostics are written to a tracking
        // folder at the root of external storage, created if missing.
        if (maybeSaveDiagnostics) {
            // Save tracking diagnostics into the tracking folder
            File diagnosticsFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/tracking/");
            if (!diagnosticsFolder.exists()){
                diagnosticsFolder.mkdirs();
            }
            pointFilter.setDiagnosticsFolder(diagnosticsFolder.getAbsolutePath());
        }

        // At this point, we should be able to start our location recording
        showNotification(getString(R.string.recording_track_));
        // The notification is posted and the service put in the foreground before location updates
        // start.
        startLocationUpdates();
    }

    public void stopTracking() {
        // Updates stop first. pointFilter is nulled below so any fix still arriving is ignored by
        // onLocationUpdate.
        stopLocationUpdates();
        resetTrackingState();

        stopForeground(true);
        stopSelf();

        pointFilter = null;
        isStarted = false;
    }

    public void setPaused(boolean paused) {
        // Parsed as (PAUSED == state) == paused. With state PAUSED and paused true it is true ==
        // true; with state TRACKING and paused false it is false == false; either way nothing
        // changes.
        if (TrackServiceState.PAUSED == state == paused) {
            // False was false, or true was true, we don't need to switch states
            return;
        }

        if (paused) {
            showNotification(getString(R.string.recording_track_paused));
            // Pausing keeps the filter, the track and the TrackGeneration, so resuming continues
            // the same track.
            stopLocationUpdates();

            setState(TrackServiceState.PAUSED);
        } else {
            // showNotification runs while state is still PAUSED, so resuming does not report a new
            // track start.
            showNotification(getString(R.string.recording_track_));
            startLocationUpdates();

            setState(TrackServiceState.WAITING_FOR_FIX);
        }
    }

    private void showNotification(String notificationText) {
        // Request code 99 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras, so tapping the notification opens the map held in mapId at that moment.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 99, RootViewActivity.createViewMapIntent(this, mapId), PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android 8.0 and later a notification needs a channel, so one is created with the same
        // id the builder uses below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.Allabex.TrackingChannel";
            NotificationChannel channel = new NotificationChannel(channelId,"Allabex Maps Tracking Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.Allabex.TrackingChannel");
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.track_notification);
        builder.setContentTitle(getString(R.string.app_name_tm));
        builder.setContentText(notificationText);
        // the notification is an ongoing event
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        // Every call uses TRACK_SERVICE_ID, so later calls replace the shown notification's text
        // instead of adding another.
        startForeground(TRACK_SERVICE_ID, builder.build());

        // Tests the state before the caller's own transition: startTrackForMap arrives in
        // WAITING_FOR_FIX and reports a start, while resume arrives in PAUSED and does not.
        if (state != TrackServiceState.PAUSED && state != TrackServiceState.TRACKING) {
            // started a new track
            AnalyticEvents.Companion.reportTrackingStarted();
        }
    }

    public enum TrackServiceState {
        READY,
        PAUSED,
        TRACKING,
        WAITING_FOR_FIX,
        INACCURATE_FIX
    }

    private TrackServiceState state = TrackServiceState.READY;

    private void setState(TrackServiceState newState) {
        // Broadcasts only on a real change. The intent carries no extras, so listeners read the
        // new value through state().
        if (newState != state) {
            state = newState;
            broadcastStateUpdate();
        }
    }

    private void broadcastStateUpdate() {
        Intent stateUpdate = new Intent(STATE_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(stateUpdate);
    }

    private void onLocationUpdate(Location location, ArrayList<TrackSatellite> jniSatellites) {
        // Fixes that arrive outside a recording, null fixes, and fixes after stopTracking cleared
        // the filter are dropped.
        if (!isStarted) {
            return;
        }
        if (location == null) {
            return;
        }
        if (pointFilter == null) {
            return;
        }

        TrackPoint trackPoint = ImportExportConverter.LocationToTrackPoint(location);

        TrackPointFilterResult filterResult = pointFilter.addTrackPoint(trackPoint, jniSatellites);
        // OK and the distance and time rejections all set TRACKING. The other listed rejections
        // set INACCURATE_FIX. Any result not listed leaves the state unchanged.
        switch (filterResult) {
            case OK:
            case REJECTED_DISTANCE_THRESHOLD:
            case REJECTED_TIME_THRESHOLD:
                setState(TrackServiceState.TRACKING);
                break;
            case REJECTED_OUT_OF_SEQUENCE:
            case REJECTED_SATELLITE_ONLY:
            case REJECTED_OLD:
            case REJECTED_ACCELERATION:
            case REJECTED_HORIZONTAL_ACCURACY_THRESHOLD:
                setState(TrackServiceState.INACCURATE_FIX);
                break;
        }
    }

    /**
     * A single callback instance is kept, so the updater created on first use is bound to it once.
     */
    private final LocationUpdater.LocationUpdaterCallback locationCallback = (location, satellites) -> onLocationUpdate(location, satellites);

    private void startLocationUpdates() {
        // Created on first use and reused across pauses and later recordings.
        if (locationUpdater == null) {
            locationUpdater = LocationUpdater.create(LocationUpdater.Strategy.ACCURATE_TRACKING, locationCallback);
        }

        locationUpdater.startUpdatingLocation();
    }

    private void stopLocationUpdates() {
        if (locationUpdater != null) {
            locationUpdater.stopUpdatingLocation();
        }
    }

    public static void initStopTrackingOnCrashHandler(final Context context) {
        // The static flag keeps the handler from being installed, and chained to itself, more than
        // once per process.
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler priorUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(
                    (thread, ex) -> handleUncaughtException(context, priorUncaughtExceptionHandler, thread, ex));
        }
    }

    private static void handleUncaughtException(Context context, Thread.UncaughtExceptionHandler priorUncaughtExceptionHandler, Thread thread, Throwable ex) {
        // Asks for the service to stop only while a recording is active; the exception is then
        // handed to the previous handler, if any, so its handling still runs.
        if (isStarted) {
            Log.e(TAG,"Processing uncaught exception, shutting down tracking");
            context.stopService(new Intent(context, TrackService.class));
        }
        if (priorUncaughtExceptionHandler != null) {
            Log.e(TAG, "Passing on exception to existing handler");
            priorUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
