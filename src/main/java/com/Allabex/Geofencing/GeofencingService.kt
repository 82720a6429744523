/*
 * Runs geofence monitoring as an Android foreground service. The companion object holds the shared
 * state: service state, current map, cap flag and dismiss timer, plus a location updater and a
 * native geofencing tools service, while the service instance owns the notification. Each fix goes
 * from the updater through pushLocationToNative into the native tools, and any perimeter breaches
 * come back as text that is sent to the service with an update extra, where onStartCommand
 * rewrites the notification and schedules its dismissal. updateGeofenceList rebuilds the native
 * list, starting the service when it is stopped and stopping it when no active geofences remain,
 * and local broadcasts about feature changes trigger that rebuild.
 */
package com.Allabex.Geofencing

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import com.Allabex.Api.Features.Generated.Feature
import com.Allabex.AllabexMaps
import com.Allabex.Folders.FolderItem
import com.Allabex.GPS.LocationUpdater
import com.Allabex.Geofencing.Generated.GeofenceApproachFlags
import com.Allabex.Geofencing.Generated.GeofenceListRecord
import com.Allabex.Geofencing.Generated.GeofencingToolsService
import com.Allabex.ImportExport.ImportExportConverter
import com.Allabex.Model.Geofence
import com.Allabex.Model.GeometryFeature
import com.Allabex.Model.Map
import com.Allabex.Model.MapFeatureGeometry
import com.Allabex.Model.Placemark
import com.Allabex.R
import com.Allabex.RootView.RootViewActivity
import com.Allabex.Tracking.Generated.TrackSatellite
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class GeofencingService : Service() {
    /**
     * Tracked in the companion's state; isRunning treats every value except STOPPED as running, so
     * WAITING_FOR_FIX already counts as running.
     */
    enum class EGeofenceServiceState {
        RUNNING,
        STOPPED,
        AUTO_PAUSED,
        WAITING_FOR_FIX,
        LOW_ACCURACY_FIX
    }

    /**
     * Handed to bound clients by onBind so they can reach this service instance.
     */
    private val binder = GeofenceServiceBinder()
    /**
     * Both notification fields are set only in the plain start branch of onStartCommand; the
     * update branch uses safe calls, so it shows nothing until that start has happened.
     */
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Registered with LocalBroadcastManager in onCreate and removed in onDestroy, so it only hears
     * this app's local broadcasts while the service exists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.action ?: return

            // MULTIPLE_FEATURES_UPDATED is also listed without the isRunning guard, so that action
            // matches whether or not the service is running.
            if (action == "LICENSING_CHANGED" ||
                    (isRunning() && action == "com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED") ||
                    action == Placemark.PLACEMARK_DELETED ||
                    action == Placemark.PLACEMARK_UPDATED ||
                    action == Placemark.PLACEMARK_ADDED ||
                    action == "GEOMETRY_UPDATED" ||
                    action == "com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED" ||
                    action == MapFeatureGeometry.DELETED ||
                    action == MapFeatureGeometry.ADDED) {
                // This may itself start or stop the service, depending on the current state and on
                // whether any active geofences remain.
                GeofencingService.updateGeofenceList()
                // Re-sends the last known fix so the rebuilt list is checked against the current
                // position without waiting for the next location update.
                if (state != EGeofenceServiceState.STOPPED) {
                    val lastLocation = GeofencingService.locationUpdater.lastLocation;
                    if (lastLocation != null) {
                        GeofencingService.pushLocationToNative(lastLocation)
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * Dispatches on which extra is present, in this precedence: disable all, then stop, then
     * update, and otherwise the initial start. After a restart under START_STICKY the intent is
     * null, so all three flags are false and the start branch runs again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the presence of each key matters; the boolean value put with it is never read.
        val stopGeofencing = intent?.extras?.containsKey(GEOFENCING_STOP) ?: false
        val updateGeofencing = intent?.extras?.containsKey(GEOFENCING_UPDATE) ?: false
        val disableAllGeofencing = intent?.extras?.containsKey(GEOFENCING_DISABLE_ALL) ?: false

        if (disableAllGeofencing) {
            // Deactivates every geofence in the model before stopping, so that later list rebuilds
            // find none to monitor.
            Geofence.setAllGeofencesActiveState(false)
            stopGeofencingService()
        } else if (stopGeofencing) {
            stopGeofencingService()
        } else if (updateGeofencing) {
            val updateString = intent?.extras?.getString(GEOFENCE_UPDATE_INFO, "")
            val featureId = intent?.extras?.getString(GEOFENCE_FEATURE_ID)
            // UUID.fromString throws IllegalArgumentException on a malformed id; an empty or
            // missing id just leaves the tap target unset.
            val featureIdConvertedToUuid = if (featureId.isNullOrEmpty()) { null } else { UUID.fromString(featureId) }

            // An empty update comes from clearCurrentNotification, which sends no info. It resets
            // the ongoing notification to its default text and removes any tap intent.
            if (updateString.isNullOrEmpty()) {
                val notificationText = buildNotificationText(notificationBuilder)
                notificationBuilder?.setContentText(notificationText)
                notificationBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(updateString))
                notificationBuilder?.setAutoCancel(true)
                notificationBuilder?.setContentIntent(null as PendingIntent?)
                notificationManager?.notify(GEOFENCING_SERVICE_ID, notificationBuilder?.build())
            } else {
                var updatedNotificationText = updateString
                // Uses the cap flag from the most recent getActiveGeofences call to add the
                // warning icon and an extra line below the breach text.
                if (geofencesCapped) {
                    val warningIcon = BitmapFactory.decodeResource(AllabexMaps.getAppContext().resources, R.drawable.warningyellow)
                    notificationBuilder?.setLargeIcon(warningIcon)
                    updatedNotificationText += "\n" + getString(R.string.max_geofence_count_warning)
                }

                notificationBuilder?.setContentText(updatedNotificationText)
                // Breach notifications stay visible until the dismiss timer fires or another
                // update replaces them.
                notificationBuilder?.setAutoCancel(false)
                notificationBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(updatedNotificationText))

                if (featureIdConvertedToUuid != null) {
                    // The feature id is first tried as a map id. Otherwise it is looked up as a
                    // geometry feature, and that feature's first matching map is opened with the
                    // feature preselected.
                    var mapIdForNotification = Map.getMapById(featureIdConvertedToUuid)?.mapId
                    var isPlacemarkIntent = false
                    if (mapIdForNotification == null) {
                        // Determine if the featureId was for a map, placemark, or line.
                        val placemark = GeometryFeature.getGeometryFeatureForId(featureIdConvertedToUuid)
                        if (placemark != null) { isPlacemarkIntent = true }
                        mapIdForNotification = placemark?.findFirstMatchingMap()?.mapId
                    }

                    if (mapIdForNotification != null) {
                        val intent = RootViewActivity.createViewMapIntent(this, mapIdForNotification)
                        if (isPlacemarkIntent) {
                            intent.putExtra("SELECTED_FEATURE_ID", featureIdConvertedToUuid)
                        }
                        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent
                        // and replaces its extras, so a tap always opens the latest breach's map.
                        val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_CLICKED_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        notificationBuilder?.setContentIntent(pendingIntent)
                    }
                }

                notificationManager?.notify(GEOFENCING_SERVICE_ID, notificationBuilder?.build())

                // Cancelling the previous timer means only the newest breach controls when the
                // notification is cleared.
                dismissTimer?.cancel()

                val preferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance())
                // Duration is stored as a string in minutes with a default of 5. For example, "5"
                // gives 5 * 60000 = 300000 ms. A value of 0 or less schedules no auto-dismiss.
                val timeout = preferences.getString("geofencing_notification_duration", "5")?.toLong() ?: 5L
                if (timeout > 0) {
                    dismissTimer = Timer()
                    dismissTimer?.schedule(DismissNotificationTask(), timeout * MINUTES_TO_MILLISECONDS)
                }
            }
        } else {
            // Plain start: builds the channel, the notification and its disable-all action, enters
            // the foreground, then starts location updates.
            notificationManager = getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(GEOFENCING_CHANNEL_ID, GEOFENCING_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                notificationManager?.createNotificationChannel(notificationChannel)
            }

            val context = this
            val intent = Intent(context, GeofencingService::class.java)
            intent.putExtra(GEOFENCING_DISABLE_ALL, true)
            // Tapping the action re-enters onStartCommand with the disable-all extra, which the
            // first branch handles.
            val disableAllPendingIntent = PendingIntent.getService(context, DISABLE_ALL_GEOFENCES_INTENT_REQUEST_CODE, intent, 0)
            val disableAllAction = NotificationCompat.Action.Builder(R.drawable.notifications_disabled, getString(R.string.disable_all_geofences), disableAllPendingIntent).build()

            // State must leave STOPPED before updateGeofenceList; otherwise that call would see
            // the service as not running and call startGeofencing again instead of pushing the
            // list.
            state = EGeofenceServiceState.WAITING_FOR_FIX
            updateGeofenceList()

            val builder = NotificationCompat.Builder(context, GEOFENCING_CHANNEL_ID)
            builder.setSmallIcon(R.drawable.geofencing)
            builder.setContentTitle(getString(R.string.geofence_notification_title))

            // Called after updateGeofenceList so geofencesCapped reflects the list just loaded.
            val geofenceText = buildNotificationText(builder)

            builder.setContentText(geofenceText)
            builder.setOngoing(true)
            builder.setOnlyAlertOnce(false)
            builder.setAutoCancel(false)
            builder.setWhen(System.currentTimeMillis())
            builder.addAction(disableAllAction)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(geofenceText))
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            notificationBuilder = builder

            // Promotes the service with this notification's id; the update branch later reuses the
            // same id to replace it in place.
            startForeground(GEOFENCING_SERVICE_ID, builder.build())

            // Starts fixes that arrive through the companion updater's callback;
            // stopGeofencingService stops them again.
            locationUpdater.startUpdatingLocation()
            val currentLocation = locationUpdater.lastLocation
            if (currentLocation != null) {
                pushLocationToNative(currentLocation)
            }

            val lastLocation = locationUpdater.lastLocation
            // The state ends as RUNNING when a fix is already known and as WAITING_FOR_FIX
            // otherwise; pushLocationToNative also sets RUNNING when the first fix arrives later.
            state = if (lastLocation != null) {
                pushLocationToNative(lastLocation)
                EGeofenceServiceState.RUNNING
            } else {
                EGeofenceServiceState.WAITING_FOR_FIX
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart lands in the start branch.
        return Service.START_STICKY
    }

    /**
     * Besides returning the text, sets the warning large icon on the builder when the cap was
     * exceeded; otherwise it leaves the icon as is.
     */
    private fun buildNotificationText(builder: NotificationCompat.Builder?): String {
        if (GeofencingService.geofencesCapped) {
            val warningIcon = BitmapFactory.decodeResource(AllabexMaps.getAppContext().resources, R.drawable.warningyellow)
            builder?.setLargeIcon(warningIcon)
            return getString(R.string.max_geofence_count_warning)
        }

        return getString(R.string.geofence_notification_content)
    }

    /**
     * Cancels the dismiss timer, stops location updates and removes the foreground notification
     * before marking STOPPED and ending native geofencing, so no late callback or timer runs
     * against a stopped service.
     */
    private fun stopGeofencingService() {
        dismissTimer?.cancel()
        dismissTimer = null
        locationUpdater.stopUpdatingLocation()
        stopForeground(true)
        stopSelf()
        state = EGeofenceServiceState.STOPPED
        stopGeofencingNativeService()
    }

    /**
     * Shared state and entry points used without a service instance; they are sent to the service
     * as intents through startService.
     */
    companion object {
        const val TAG = "GeofencingService"
        const val GEOFENCING_STOP = "com.Allabex.Geofencing.GEOFENCING_STOP"
        const val GEOFENCING_DISABLE_ALL = "com.Allabex.Geofencing.GEOFENCING_DISABLE_ALL"
        const val GEOFENCING_SERVICE_ID = 3
        const val GEOFENCING_CHANNEL_ID = "com.Allabex.Geofencing.GeofencingChannel"
        const val GEOFENCING_CHANNEL_NAME = "Fieldguide Geofencing Channel"
        const val GEOFENCING_UPDATE = "com.Allabex.Geofencing.GEOFENCING_UPDATE"
        const val GEOFENCE_FEATURE_ID = "com.Allabex.Geofencing.GEOFENCE_FEATURE_ID"
        const val GEOFENCE_UPDATE_INFO = "com.Allabex.Geofencing.GEOFENCE_UPDATE_INFO"

        /**
         * One minute in milliseconds, 60 * 1000 = 60000, used to scale the notification duration
         * preference.
         */
        const val MINUTES_TO_MILLISECONDS: Long = 60 * 1000
        const val DISABLE_ALL_GEOFENCES_INTENT_REQUEST_CODE = 101
        const val NOTIFICATION_CLICKED_REQUEST_CODE = 97

        // Location Fields
        private val locationUpdater = LocationUpdater.create(LocationUpdater.Strategy.BEST_KNOWN_FIX,
                object : LocationUpdater.LocationUpdaterCallback {
            // Null fixes are ignored; each non-null fix is evaluated against the native geofence
            // list.
            override fun onLocationUpdated(updatedLocation: Location?, satellites: ArrayList<TrackSatellite>) {
                if (updatedLocation != null) {
                    pushLocationToNative(updatedLocation)

                    "point accepted: ${updatedLocation.latitude}, ${updatedLocation.longitude} course: ${updatedLocation.bearing}"
                }
            }
        })

        // Native Geofencing Service
        private val geofencingTools: GeofencingToolsService = GeofencingToolsService.create()

        // Foreground Service State
        private var currentMap: Map? = null
        /**
         * Shared so that a new breach or a stop can cancel the dismissal scheduled by an earlier
         * one.
         */
        var dismissTimer: Timer? = null
        private var notificationsDisabled = false
        /**
         * Written by getActiveGeofences and read when building notification text and the cap
         * alert.
         */
        var geofencesCapped = false
        /**
         * Only code inside this class changes it, through the start, stop and location paths.
         */
        var state = EGeofenceServiceState.STOPPED
            private set

        /**
         * Starts the service only when at least one active geofence exists, the GPS provider is
         * enabled and fine location permission is granted; otherwise it silently does nothing.
         */
        fun startGeofencing() {
            if (GeofencingService.getActiveGeofences(false).size > 0) {
                val context = AllabexMaps.getAppContext()
                val locationManager = (AllabexMaps.getCurrentInstance()?.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                val permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                val isLocationFineAccuracyGranted = permissionStatus == PackageManager.PERMISSION_GRANTED

                if (isGpsEnabled && isLocationFineAccuracyGranted) {
                    context.startService(Intent(context, GeofencingService::class.java))
                }
            }
        }

        fun isRunning() : Boolean {
            return GeofencingService.state != EGeofenceServiceState.STOPPED
        }

        /**
         * Map whose geofences are gathered by getActiveGeofences; null is passed through to the
         * model lookup as is.
         */
        fun getCurrentMap(): Map? {
            return currentMap
        }

        /**
         * Changing the map rebuilds the list at once, which can start or stop the service.
         */
        fun setCurrentMap(map: Map?) {
            currentMap = map
            updateGeofenceList()
        }

        /**
         * A Counter built with 1000 is passed to the query, and its countExceeded afterwards
         * becomes geofencesCapped, so each call overwrites the cap flag.
         */
        private fun getActiveGeofences(includeInactive: Boolean) : ArrayList<Geofence> {
            val counter = Counter(1000)
            val geofences = Geofence.getAllGeofencesForMap(
                    currentMap, true, true, includeInactive, counter)
            geofencesCapped = counter.countExceeded
            return geofences
        }

        /**
         * Stopping goes through an intent so that stopGeofencingService runs inside the service
         * instance.
         */
        fun stopGeofencing() {
            val context = AllabexMaps.getAppContext()
            val intent = Intent(context, GeofencingService::class.java)
            intent.putExtra(GeofencingService.GEOFENCING_STOP, true)
            context.startService(intent)
        }

        /**
         * Tells the native side to end geofencing; stopGeofencingService calls it as its last
         * step.
         */
        fun stopGeofencingNativeService() {
            geofencingTools.endGeofencing()
        }

        /**
         * When stopped, it only tries to start the service, whose start branch calls back here
         * once the state is WAITING_FOR_FIX. When running, it either pushes a rebuilt list or
         * stops the service.
         */
        fun updateGeofenceList() {
            if (!GeofencingService.isRunning()) {
                GeofencingService.startGeofencing()
                return
            }

            // Active geofences only decide whether to keep running; the records are then built
            // from the list that includes inactive ones.
            var geofenceList = GeofencingService.getActiveGeofences(false)
            var geofenceListRecordList = ArrayList<GeofenceListRecord>()
            if (geofenceList.size > 0) {
                // This second call runs last, so geofencesCapped ends up reflecting the list that
                // includes inactive geofences.
                val allGeofences = GeofencingService.getActiveGeofences(true)
                for (geofence in allGeofences) {
                    // Geofences without a feature cannot be converted into geometry, so they are
                    // left out of the native list.
                    if (geofence.featureId == null) {
                        continue
                    }
                    var convertedFeature: Feature?
                    when (geofence.featureType) {
                        FolderItem.EFolderItemType.eFolderItemMap -> {
                            convertedFeature = geofence.getPolygonForMap()
                        }
                        FolderItem.EFolderItemType.eFolderItemLine, FolderItem.EFolderItemType.eFolderItemPolygon -> {
                            val line = MapFeatureGeometry.getForId(geofence.featureId);
                            convertedFeature = ImportExportConverter.convertFeature(null, line)
                        }
                        FolderItem.EFolderItemType.eFolderItemPlacemark -> {
                            val placemark = Placemark.getPlacemarkForId(geofence.featureId);
                            convertedFeature = ImportExportConverter.convertFeature(null, placemark)
                        }
                        else -> {
                            convertedFeature = null
                        }
                    }

                    // A geofence with neither enter nor exit alerts still gets a record, with an
                    // empty flag set.
                    var geofenceApproachFlags = EnumSet.noneOf(GeofenceApproachFlags::class.java);
                    if (geofence.alertOnEnter()) {
                        geofenceApproachFlags.add(GeofenceApproachFlags.ENTERING);
                    }
                    if (geofence.alertOnExit()) {
                        geofenceApproachFlags.add(GeofenceApproachFlags.LEAVING);
                    }

                    // Records are added only when conversion produced geometry data, which drops
                    // failed lookups and empty shapes.
                    if (convertedFeature != null && convertedFeature.getGeometryData().isNotEmpty()) {
                        geofenceListRecordList.add(GeofenceListRecord(
                                geofence.id.toString(), convertedFeature, geofenceApproachFlags, geofence.perimeterDistanceMeters))
                    }
                }

                // The native list is replaced with these records on each rebuild.
                geofencingTools.updateGeofenceList(geofenceListRecordList)
            } else {
                // No active geofences remain, so the service is shut down through its stop intent.
                GeofencingService.stopGeofencing()
            }
        }

        /**
         * Converts the fix to a vertex, sends it to the native tools and marks the service
         * RUNNING. Each perimeter breach becomes a line of notification text, and the lines are
         * sent back to the service as an update intent.
         */
        private fun pushLocationToNative(updatedLocation: Location) {
            @Suppress("DEPRECATION")
            val point = ImportExportConverter.LocationToVertex(updatedLocation)
            val currentLocationResult = geofencingTools.updateCurrentLocation(point)
            state = EGeofenceServiceState.RUNNING
            if (currentLocationResult != null) {
                // Get the corresponding geofence for each of the perimeterBreaches and that geofence's name.
                val perimeterBreaches = currentLocationResult.getPerimeterBreaches()
                if (perimeterBreaches != null && perimeterBreaches.size > 0) {
                    // Builds one line per breach, for example two breaches give "line1\nline2".
                    var notificationText = ""
                    for (breach in perimeterBreaches) {
                        val context = AllabexMaps.getAppContext()

                        // First, use the geofence's name, falling back to the feature's title.
                        val geofence = Geofence.getGeofenceForId(UUID.fromString(breach.geofenceUuid))
                        val featureName = if (geofence != null) {
                            geofence.name
                        } else {
                            GeometryFeature.getGeometryFeatureForId(UUID.fromString(breach.featureUuid))?.title ?: ""
                        }

                        // Next, pick the message template based on whether the breach was entering or leaving the geofence.
                        val notificationStringFormat = if (breach.approach.contains(GeofenceApproachFlags.ENTERING)) {
                            context.getString(R.string.entering_geofence)
                        } else {
                            context.getString(R.string.leaving_geofence)
                        }

                        // Finally, create a string with the breach name and the current time.
                        val timeOfBreach = SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
                        notificationText = if (notificationText.isEmpty()) {
                            String.format(notificationStringFormat, featureName, timeOfBreach)
                        } else {
                            notificationText + "\n" + String.format(notificationStringFormat, featureName, timeOfBreach)
                        }
                    }

                    val context = AllabexMaps.getAppContext()
                    val intent = Intent(context, GeofencingService::class.java)
                    intent.putExtra(GeofencingService.GEOFENCING_UPDATE, true)
                    intent.putExtra(GeofencingService.GEOFENCE_UPDATE_INFO, notificationText)
                    // Only the first breach's feature becomes the tap target, even when several
                    // breaches are listed.
                    intent.putExtra(GeofencingService.GEOFENCE_FEATURE_ID, perimeterBreaches[0].featureUuid)

                    // Use the context to start GeofencingService.
                    context.startService(intent)
                }
            }
        }

        /**
         * Sends an update with no info, which the update branch treats as a reset to the default
         * notification.
         */
        fun clearCurrentNotification() {
            val context = AllabexMaps.getAppContext()
            val intent = Intent(context, GeofencingService::class.java)
            intent.putExtra(GeofencingService.GEOFENCING_UPDATE, true)
            context.startService(intent)
        }

        /**
         * Returns true when app notifications are on and the geofencing channel is absent or not
         * set to IMPORTANCE_NONE. Otherwise it shows a dialog offering settings or disabling all
         * geofences, and it records that notifications were unavailable.
         */
        fun checkNotificationsEnabled(context: Context) : Boolean {
            val notificationManager = context?.getSystemService(NotificationManager::class.java)
            val notificationsEnabled = NotificationManagerCompat.from(context!!).areNotificationsEnabled()
            var channel : NotificationChannel? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                channel = notificationManager.getNotificationChannel(GEOFENCING_CHANNEL_ID)
            }

            // A missing channel counts as enabled; this covers versions before O and the case
            // where the service has not yet created the channel.
            val channelsEnabled = channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE

            val notificationsAvailable = notificationsEnabled && channelsEnabled
            if (!notificationsAvailable) {
                // Remembered so that a later check finding notifications available again clears
                // the stale notification.
                GeofencingService.notificationsDisabled = true
                val builder = AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.notifications_disabled_title))
                        .setMessage(context.getString(R.string.notifications_required_for_geofencing))
                builder.setPositiveButton(context.getString(R.string.ok), null)
                builder.setNeutralButton(R.string.settings, { dialogInterface: DialogInterface, i: Int ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On O and later this opens the channel's own settings when only the
                        // channel is blocked, and otherwise the app's notification settings.
                        val intent = if (!channelsEnabled) {
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                putExtra(Settings.EXTRA_CHANNEL_ID, GEOFENCING_CHANNEL_ID)
                            }
                        } else {
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            }
                        }
                        context.startActivity(intent)
                    } else{
                        // Before O this uses the settings action and extras named as strings,
                        // passing the package name and uid.
                        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .apply { putExtra("app_package", context.packageName)}
                                .apply { putExtra("app_uid", context.applicationInfo.uid)}
                        context.startActivity(intent)
                    }
                })

                // Routes through the service so geofences are deactivated and the service stops in
                // one step.
                builder.setNegativeButton(R.string.disable_all_geofences, { dialogInterface: DialogInterface, i: Int ->
                    val intent = Intent(context, GeofencingService::class.java)
                    intent.putExtra(GeofencingService.GEOFENCING_DISABLE_ALL, true)
                    context.startService(intent)
                })

                builder.show()
            }

            // If the user disabled notifications but is re-enabled them, clear the
            // current geofence notification if it's running.
            if (notificationsDisabled && notificationsAvailable) {
                if (isRunning()) {
                    GeofencingService.clearCurrentNotification()
                }
            }

            return notificationsAvailable
        }

        /**
         * Alerts only when the last geofence query exceeded its count and the user has not chosen
         * to hide the warning.
         */
        fun checkForGeofenceCapAndAlert(activity: Activity) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val shouldShowGeofenceCapWarning = preferences.getBoolean("SHOW_MAXIMUM_GEOFENCES_WARNING_PREF", true)
            if (shouldShowGeofenceCapWarning && geofencesCapped) {
                val builder = AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.warning))
                        .setMessage(activity.getString(R.string.max_geofence_count_warning))
                builder.setPositiveButton(activity.getString(R.string.ok), null)
                // Stores the opt-out so later calls skip the dialog even while the cap is still
                // exceeded.
                builder.setNegativeButton(R.string.dont_tell_me_again, { dialogInterface: DialogInterface, i: Int ->
                    preferences.edit().putBoolean("SHOW_MAXIMUM_GEOFENCES_WARNING_PREF", false).apply()
                })

                builder.show()
            }
        }
    }

    /**
     * The filter includes MapFeatureGeometry.UPDATED, which the receiver's condition does not
     * list, so that action reaches onReceive but triggers nothing.
     */
    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter()
        filter.addAction(Placemark.PLACEMARK_DELETED)
        filter.addAction(Placemark.PLACEMARK_UPDATED)
        filter.addAction(Placemark.PLACEMARK_ADDED)
        filter.addAction(MapFeatureGeometry.DELETED)
        filter.addAction(MapFeatureGeometry.UPDATED)
        filter.addAction(MapFeatureGeometry.ADDED)
        filter.addAction("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED")
        filter.addAction("LICENSING_CHANGED")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    /**
     * Runs on the Timer's own thread; it only sends an intent, so the notification change happens
     * in onStartCommand.
     */
    inner class DismissNotificationTask : TimerTask() {
        override fun run() {
            GeofencingService.clearCurrentNotification()
        }
    }

    /**
     * Gives bound clients direct access to this service instance.
     */
    inner class GeofenceServiceBinder : Binder() {
        fun getService(): GeofencingService {
            // Return this service instance so clients can call its public methods
            return this@GeofencingService
        }
    }
}
