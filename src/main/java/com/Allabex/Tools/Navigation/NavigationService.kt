/*
 * Runs navigation as an Android foreground service: it feeds device locations into a shared
 * NavigationToolsService toward a point or placemark destination, then publishes the results as
 * local broadcasts and in an ongoing notification. Navigation state lives in the companion object,
 * so static callers and the single service instance share the destination, last location, last
 * calculation and state. Start functions store a destination and call startNavigationTools. A
 * startService intent with no extras lands in onStartCommand's start branch, which posts the
 * notification and begins location updates. Each fix then goes through handleNavigationUpdate, and
 * stopping goes through a NAVIGATION_STOP intent to tearDownNavigation.
 */
package com.Allabex.Tools.Navigation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import com.Allabex.Analytics.AnalyticEvents
import com.Allabex.Api.Features.Generated.TrackPoint
import com.Allabex.Api.Features.Generated.Vertex
import com.Allabex.AllabexMaps
import com.Allabex.GPS.LocationUpdater
import com.Allabex.ImportExport.ImportExportConverter
import com.Allabex.MapView.Features.GLDrawerManager
import com.Allabex.Model.GeometryFeature
import com.Allabex.Model.MapFeatureGeometry
import com.Allabex.Model.NavigationDestination
import com.Allabex.Model.Placemark
import com.Allabex.Navigation.Generated.NavigationToolsService
import com.Allabex.Navigation.Generated.NavigationUpdateRecord
import com.Allabex.Navigation.Generated.NavigationUpdateResultRecord
import com.Allabex.R
import com.Allabex.RootView.RootViewActivity
import com.Allabex.Tracking.Generated.TrackSatellite
import com.Allabex.Utilities.GraphicsUtils
import com.Allabex.Utilities.UnitsUtils
import java.io.Serializable
import java.util.Date
import java.util.UUID

class NavigationService: Service() {

    /**
     * Only STOPPED counts as not running in isRunning, so WAITING_FOR_FIX and the other states all
     * behave as running. The setter is private, so only this class changes the state.
     */
    enum class ENavigationServiceState {
        RUNNING, STOPPED, AUTO_PAUSED, WAITING_FOR_FIX, LOW_ACCURACY_FIX
    }

    /**
     * State here belongs to the class, not the service instance, so it outlives a stopped service
     * until tearDownNavigation clears it.
     */
    companion object {
        /**
         * One tools instance is created when the companion initializes, and every start, update,
         * drawer and teardown call goes through it.
         */
        private val navigationToolsService: NavigationToolsService = NavigationToolsService.create()


        const val NAVIGATION_SERVICE_ID = 2

        /**
         * Reference time for the two-second check in handleNavigationUpdate, set when the
         * companion initializes.
         */
        private var mLastUpdateTime = Date()
        /**
         * The same id names the channel created on Android 8 and later and the channel the
         * notification builder posts to.
         */
        const val NAVIGATION_CHANNEL_ID = "com.Allabex.Navigation.NavigationChannel"
        /**
         * onStartCommand tests only whether this key or NAVIGATION_UPDATE is present, so the
         * extra's boolean value does not matter.
         */
        const val NAVIGATION_STOP = "com.Allabex.Navigation.NAVIGATION_STOP"
        const val NAVIGATION_UPDATE = "com.Allabex.Navigation.NAVIGATION_UPDATE"
        const val NAVIGATION_STARTED_BROADCAST = "com.Allabex.Navigation.NAVIGATION_STARTED_BROADCAST"
        const val NAVIGATION_ENDED_BROADCAST = "com.Allabex.Navigation.NAVIGATION_ENDED_BROADCAST"
        /**
         * Action of the local broadcast that carries the extras keyed by the constants below.
         */
        const val NAVIGATION_DATA_UPDATE = "com.Allabex.Navigation.MULTIPLE_FEATURES_UPDATED"
        const val NAVIGATION_DIST_TO_TARGET_METERS = "com.Allabex.Navigation.NAVIGATION_DIST_TO_TARGET_METERS"
        const val NAVIGATION_BEARING_TO_TARGET = "com.Allabex.Navigation.NAVIGATION_BEARING_TO_TARGET"
        const val NAVIGATION_SPEED_MPS = "com.Allabex.Navigation.NAVIGATION_SPEED_MPS"
        const val NAVIGATION_COURSE = "com.Allabex.Navigation.NAVIGATION_COURSE"
        const val NAVIGATION_ETA = "com.Allabex.Navigation.NAVIGATION_ETA"
        const val NAVIGATION_TIME_TO_NEXT = "com.Allabex.Navigation.NAVIGATION_TIME_TO_NEXT"

        /**
         * Overwritten only by non-null locations, so it keeps the previous fix when an update
         * arrives without one.
         */
        var lastLocation: Location? = null
            private set
        /**
         * The notification refresh reads this value, and teardown sets it to null, so a refresh
         * request after stopping changes nothing.
         */
        var lastCalculation: NavigationUpdateResultRecord? = null
            private set
        /**
         * Cached copy of the stored destination, read by getDestinationName and
         * getDestinationTitle. updateDestination and getCurrentDestinationFeature set it, and
         * teardown clears it.
         */
        private var destination: NavigationDestination? = null
        /**
         * Null fixes are ignored and leave the state unchanged. Each real fix becomes a
         * TrackPoint, updates the tools, sets RUNNING and is broadcast. Fixes arrive only after
         * onStartCommand calls startUpdatingLocation.
         */
        private val mLocationUpdater: LocationUpdater = LocationUpdater.create(LocationUpdater.Strategy.BEST_KNOWN_FIX, object: LocationUpdater.LocationUpdaterCallback {
            override fun onLocationUpdated(location: Location?, satellites: ArrayList<TrackSatellite>) {
                if (location != null) {
                    val trackPoint = ImportExportConverter.LocationToTrackPoint(location)
                    val result = navigationToolsService.updateCurrentLocation(trackPoint)
                    // The state is set before handleNavigationUpdate because that method reads it
                    // when deciding on the low-accuracy extra.
                    state = ENavigationServiceState.RUNNING
                    handleNavigationUpdate(result, location)
                }
            }
        })

        var state = ENavigationServiceState.STOPPED
            private set

        fun isRunning(): Boolean {
            return state != ENavigationServiceState.STOPPED
        }

        /**
         * Replaces the stored destination with a point and starts the tools. It does not start the
         * service or set the cached destination field.
         */
        fun startNavigationToPoint(locationData: Location) {
            NavigationDestination.deleteDestination()
            val pointDestination = NavigationDestination.navigateToPoint(locationData.latitude, locationData.longitude)
            startNavigationTools(pointDestination)
        }

        /**
         * The service is started only when navigateToPlacemark produced a destination. Android
         * delivers onStartCommand later on the main thread, so startNavigationTools runs before
         * the notification is built.
         */
        fun startNavigationToPlacemark(destination: Placemark, context: Context) {
            updateDestination(destination)
            if (this.destination != null) {
                context.startService(Intent(context, NavigationService::class.java))
                startNavigationTools(this.destination)
            }
        }

        /**
         * Deletes the stored destination before creating one for the placemark, and caches the
         * result, which may be null.
         */
        private fun updateDestination(placemark: Placemark) {
            NavigationDestination.deleteDestination()
            destination  = NavigationDestination.navigateToPlacemark(placemark)
        }

        //returns false if there is no destination or its feature is not a placemark
        fun resumeNavigationToCurrentDestination(context: Context): Boolean {
            //return false if we have no destination
            val destination = NavigationDestination.currentDestination() ?: return false

            //look up the destination feature (null if the destination is a point)
            val feature = getCurrentDestinationFeature()

            //a placemark feature resumes navigation to that placemark
            if (feature != null) {
                if (feature is Placemark)
                    this.startNavigationToPlacemark(feature, context)
                else
                    return false
            } else {
                //else this is a point, start navigation to point
                val lat = destination.destinationLatitude
                val lon = destination.destinationLongitude
                // The Location only carries the coordinates, because startNavigationToPoint reads
                // just latitude and longitude.
                val location = Location("")
                location.latitude = lat
                location.longitude = lon
                // startNavigationToPoint deletes the stored destination and recreates it from
                // these same coordinates.
                startNavigationToPoint(location)
            }

            return true
        }

        /**
         * Caches the stored destination as a side effect, even when it then returns null for a
         * point destination. onStartCommand calls this before getDestinationTitle, which reads
         * that cache. It returns null when there is no destination, no feature id, or no placemark
         * with that id.
         */
        private fun getCurrentDestinationFeature(): GeometryFeature? {
            val destination = NavigationDestination.currentDestination() ?: return null
            this.destination = destination

            val featureId = this.destination?.destinationFeature ?: return null

            return Placemark.getPlacemarkForId(featureId)
        }

        /**
         * Does nothing for a null destination. With a known fix, it starts from that location,
         * broadcasts the first result and becomes RUNNING. Without a fix, it starts with only the
         * target and stays WAITING_FOR_FIX until the location callback delivers a location.
         */
        private fun startNavigationTools(destination: NavigationDestination?) {
            if (destination != null){
                // Vertex takes longitude before latitude, with elevation 0.
                val vertex = Vertex(destination.destinationLongitude, destination.destinationLatitude, 0f, false)
                val lastKnownLocation = mLocationUpdater.getLastLocation()
                // The colour is applied on every start, so a changed preference takes effect the
                // next time navigation starts or restarts.
                setNavigationLineColor()
                if (lastKnownLocation != null) {
                    val trackPoint = ImportExportConverter.LocationToTrackPoint(lastKnownLocation)

                    val update = NavigationUpdateRecord(vertex, trackPoint)
                    val result = navigationToolsService.startNavigationFromLocation(update)
                    handleNavigationUpdate(result,lastKnownLocation)
                    // This runs after handleNavigationUpdate, so that call still sees the earlier
                    // state, for example STOPPED on a first start.
                    state = ENavigationServiceState.RUNNING
                } else {
                    navigationToolsService.startNavigation(vertex)
                    state = ENavigationServiceState.WAITING_FOR_FIX
                }
            }
        }

        fun setNavigationLineColor() {
            // Set correct color
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext())
            // Falls back to the blue colour resource as a string when the preference is unset.
            val colorString = defaultPrefs?.getString("NAVIGATION_LINE_COLOR", GraphicsUtils.resourceToColorString(R.color.Blue))

            navigationToolsService.setLineColor(ImportExportConverter.convertStrokeColor(colorString))
        }

        /**
         * Stopping goes through startService rather than stopService, so teardown runs in
         * onStartCommand. If the service was not running, Android creates it, onCreate registers
         * the receiver, and it is then torn down.
         */
        fun stopNavigation(context: Context) {
            val stopService = Intent(context, NavigationService::class.java)
            stopService.putExtra(NAVIGATION_STOP, true)

            context.startService(stopService)
        }

        @JvmOverloads
        fun attachMapDrawer(force: Boolean = false) {
            // Only attach if running or forced
            if (isRunning() || force) {
                navigationToolsService.attachDrawer(GLDrawerManager.getManager().mapDrawer)
            }
        }

        fun detachMapDrawer() {
            navigationToolsService.detachDrawer()
        }

        /**
         * Records the result and the location, sends NAVIGATION_DATA_UPDATE when an app context
         * exists, then may ask the service to refresh its notification.
         */
        private fun handleNavigationUpdate(result: NavigationUpdateResultRecord, location: Location?){
            lastCalculation = result

            if (location != null) {
                lastLocation = location
            }

            val intent = Intent(NAVIGATION_DATA_UPDATE)

            //send navigation update locally
            val context = AllabexMaps.getAppContext()
            if (context != null) {
                intent.putExtra(NAVIGATION_DIST_TO_TARGET_METERS, result.distanceToTarget)
                intent.putExtra(NAVIGATION_BEARING_TO_TARGET, result.bearingToTarget)
                intent.putExtra(NAVIGATION_SPEED_MPS, result.runningAverageSpeedMps)
                intent.putExtra(NAVIGATION_COURSE, result.currentCourse)
                if (result.timeToTargetSeconds != null) {
                    // Optional values are added only when present, so receivers see a missing key
                    // rather than a zero.
                    intent.putExtra(NAVIGATION_TIME_TO_NEXT, result.timeToTargetSeconds!!)
                }
                if (result.targetEta != null) {
                    // The cast selects the Serializable overload of putExtra.
                    intent.putExtra(NAVIGATION_ETA, result.targetEta as Serializable)
                }

                // The flag is added only in LOW_ACCURACY_FIX state. The location callback sets
                // RUNNING before calling here.
                if(state == ENavigationServiceState.LOW_ACCURACY_FIX) {
                    intent.putExtra("com.allabex.Navigation.LOW_ACCURACY", true)
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }

            //ask the service to refresh the notification once two seconds have passed since the last update time
            if(Date().time - mLastUpdateTime.time > 2000){
                // For example, an update 2500 ms after mLastUpdateTime sends the request and one
                // at 1500 ms does not. The request reaches the update branch of onStartCommand.
                val updateRequest = Intent(context, NavigationService::class.java)
                updateRequest.putExtra(NAVIGATION_UPDATE, true)
                context.startService(updateRequest)
            }
        }

        fun projectPlacemark(currentLocation: TrackPoint, bearing: Float, distance: Double): Vertex {
            return navigationToolsService.projectLocation(currentLocation, bearing, distance)
        }

        /**
         * Uses the cached destination, not storage. It returns a title only for a placemark-type
         * destination whose placemark still exists, and null for points, missing placemarks or no
         * destination.
         */
        fun getDestinationName(): String? {
            val destination = destination?: return null
            return if (destination.destinationFeature != null && destination.destinationFeatureType == NavigationDestination.EDestinationFeatureType.Placemark) {
                val placemark = Placemark.getPlacemarkForId(destination.destinationFeature)
                placemark?.title
            } else {
                null
            }
        }

        /**
         * Skipped silently when there is no app context.
         */
        private fun sendNavigationEndedBroadcast() {
            val intent = Intent(NAVIGATION_ENDED_BROADCAST)

            //send navigation ended locally
            val context = AllabexMaps.getAppContext()
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    /**
     * The start branch of onStartCommand sets both fields. The update branch calls them through
     * ?., so a refresh before any start posts nothing.
     */
    private var builder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null

    private val binder = NavigationServiceBinder()

    /**
     * Bound clients get this same service instance through getService.
     */
    inner class NavigationServiceBinder : Binder() {
        fun getService(): NavigationService = this@NavigationService
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Registered in onCreate. It ignores every broadcast while navigation is stopped.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isRunning()) {
                return
            }

            when (intent.action) {
                "com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED",
                Placemark.PLACEMARK_DELETED -> {
                    // stop navigating when the destination placemark no longer exists
                    val currentDestination = NavigationDestination.currentDestination()

                    // feature is null when no destination is stored or its placemark no longer
                    // exists. Either case ends navigation, for example after the destination
                    // placemark is deleted.
                    val feature = if (currentDestination != null) {
                        when (currentDestination.destinationFeatureType) {
                            NavigationDestination.EDestinationFeatureType.Placemark -> {
                                Placemark.getPlacemarkForId(currentDestination.destinationFeature)
                            }
                        }
                    } else {
                        null
                    }

                    if (feature == null) {
                        tearDownNavigation()
                    }
                }

                Placemark.PLACEMARK_UPDATED -> {
                    // refresh the destination when its placemark has changed
                    if (intent.hasExtra("FEATURE_ID")) {
                        // A FEATURE_ID extra that is not a UUID makes this cast throw
                        // ClassCastException.
                        val featureId = intent.extras?.get("FEATURE_ID") as UUID
                        if (NavigationDestination.isDestinationObject(featureId)) {
                            val placemark = Placemark.getPlacemarkForId(featureId)
                            if (placemark != null) {
                                // The stored destination is rebuilt from the changed placemark and
                                // the tools are restarted, so navigation targets the placemark's
                                // new coordinates.
                                updateDestination(placemark)
                                startNavigationTools(destination)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one of three branches by extra: stop, refresh, or start. START_STICKY lets Android
     * recreate the service with a null intent, which falls to the start branch and reloads the
     * stored destination.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var isStop = intent?.extras?.containsKey(NAVIGATION_STOP)?: false
        var isUpdate = intent?.extras?.containsKey(NAVIGATION_UPDATE)?: false

        // Stop is tested first, so an intent carrying both extras only stops.
        if(isStop){
            tearDownNavigation()
        } else if(isUpdate){
            val lastCalc = lastCalculation
            if (lastCalc != null) {

                val seconds = lastCalc.timeToTargetSeconds
                // Without a time to target the notification is left as it was.
                if(seconds != null){
                    val mapTitle = this.getDestinationTitle()
                    val duration = UnitsUtils.formatTime(seconds)
                    var distanceString: String
                    var unitsString: String
                    if(UnitsUtils.useImperialUnits()){
                        // distanceToTarget is in meters and is scaled to miles or kilometers
                        // according to the unit preference.
                        distanceString = String.format(getString(R.string.two_digit_value), lastCalc.distanceToTarget * UnitsUtils.SCALE_METERS_TO_MILES)
                        unitsString = getString(R.string.mi)
                    }else{
                        distanceString = String.format(getString(R.string.two_digit_value), lastCalc.distanceToTarget * UnitsUtils.SCALE_METERS_TO_KILOMETERS)
                        unitsString = getString(R.string.km)
                    }

                    val bigText = String.format(getString(R.string.nav_notification_data_template), mapTitle, distanceString, unitsString, duration)

                    builder?.setContentText(bigText)
                    builder?.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                    // Notifying under the foreground id replaces the notification posted by
                    // startForeground.
                    notificationManager?.notify(NAVIGATION_SERVICE_ID, builder?.build())
                }
            }
        } else {
            // Also runs when Android restarts the sticky service with a null intent.
            AnalyticEvents.reportNavigationStarted()

            val feature = getCurrentDestinationFeature()
            val mapId = feature?.findFirstMatchingMap()?.mapId
            var resultPendingIntent: PendingIntent? = null
            if (mapId != null) {
                val resultIntent: Intent = RootViewActivity.createViewMapIntent(this, mapId)
                // Added only when the destination feature belongs to a map, so point destinations
                // get no content intent. FLAG_UPDATE_CURRENT replaces the extras of an existing
                // pending intent with request code 99.
                resultPendingIntent = PendingIntent.getActivity(this, 99,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            // Stop pending intent
            val stopService = Intent(this, NavigationService::class.java)
            stopService.putExtra(NAVIGATION_STOP, true)

            // The manager is kept on every version, as updates post through it. Android 8 and
            // later require a channel before a notification can be posted on it.
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(NAVIGATION_CHANNEL_ID, "Allabex Maps Notification Channel", NotificationManager.IMPORTANCE_LOW)
                notificationManager?.createNotificationChannel(channel)
            }

            // Tapping Stop delivers stopService to onStartCommand, which takes the stop branch.
            val stopNavigationIntent = PendingIntent.getService(this, 88, stopService, 0)

            val stopAction = NotificationCompat.Action.Builder(R.drawable.stop, getString(R.string.stop), stopNavigationIntent)

            builder = NotificationCompat.Builder(this, NAVIGATION_CHANNEL_ID)

            val mapTitle = this.getDestinationTitle()

            if (resultPendingIntent != null) {
                builder?.setContentIntent(resultPendingIntent)
            }
            builder?.setSmallIcon(R.drawable.navigate)
            builder?.setContentTitle(getString(R.string.app_name_tm))
            builder?.setContentText(mapTitle)
            builder?.setAutoCancel(false)
            // Ongoing and not auto-cancelled, so the notification stays until teardown removes it.
            // The Stop action is the way out from the notification.
            builder?.setOngoing(true)
            builder?.setWhen(System.currentTimeMillis())
            builder?.addAction(stopAction.build())

            builder?.setStyle(NotificationCompat.BigTextStyle().bigText(mapTitle))

            val notification = builder?.build()

            // Makes this a foreground service under NAVIGATION_SERVICE_ID, the id later refreshes
            // notify under.
            startForeground(NAVIGATION_SERVICE_ID, notification)
            // This overrides a RUNNING state set by startNavigationTools until the next fix or the
            // immediate update below.
            state = ENavigationServiceState.WAITING_FOR_FIX
            mLocationUpdater.startUpdatingLocation()
            val lastLocation = mLocationUpdater.lastLocation
            // A cached fix is fed in at once, so listeners get data without waiting for the first
            // callback.
            if (lastLocation != null) {
                val trackPoint = ImportExportConverter.LocationToTrackPoint(lastLocation)
                val result = navigationToolsService.updateCurrentLocation(trackPoint)
                state = ENavigationServiceState.RUNNING
                handleNavigationUpdate(result, lastLocation)
            }


            val context = AllabexMaps.getAppContext()
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(NAVIGATION_STARTED_BROADCAST))
            }
        }

        return Service.START_STICKY
    }

    /**
     * Wraps the placemark title, or the formatted coordinates of a point destination, in the
     * destination_name template. Returns an empty string when nothing is cached.
     */
    private fun getDestinationTitle(): String {
        var destinationName: String = ""

        val destination = NavigationService.destination ?: return ""
        val name = getDestinationName()

        if (name != null) {
            destinationName = name
        } else {
            destinationName = String.format(getString(R.string.lat_lon_format), destination.destinationLatitude, destination.destinationLongitude)
        }

        return String.format(getString(R.string.destination_name), destinationName)
    }


    /**
     * Clears the cached data and stops location updates, then removes the foreground notification
     * and stops the service. After that it deletes the stored destination and detaches and ends
     * the tools. The state becomes STOPPED before the ended broadcast, so listeners checking
     * isRunning see false.
     */
    private fun tearDownNavigation() {
        lastCalculation = null
        destination = null
        mLocationUpdater.stopUpdatingLocation()

        stopForeground(true)
        stopSelf()

        NavigationDestination.deleteDestination()


        detachMapDrawer()
        navigationToolsService.endNavigation()


        state = ENavigationServiceState.STOPPED

        sendNavigationEndedBroadcast()


    }

    /**
     * The receiver is registered for the service's lifetime and removed in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()

        // Watch placemark and feature changes that may affect the current destination
        val intentFilter = IntentFilter()
        intentFilter.addAction(Placemark.PLACEMARK_DELETED)
        intentFilter.addAction(Placemark.PLACEMARK_UPDATED)
        intentFilter.addAction(MapFeatureGeometry.DELETED)
        intentFilter.addAction(MapFeatureGeometry.UPDATED)
        intentFilter.addAction("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED")

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }
}
