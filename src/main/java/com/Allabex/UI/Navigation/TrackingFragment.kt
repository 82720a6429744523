/*
 * Runs the bottom-panel dashboard for GPS track recording. It starts and binds a TrackService when
 * created, then reads the service state to choose the button icons, the status text and whether
 * the stop controls show. Statistics for the service's current track come from
 * TrackStatisticsManager, are cached in nullable fields, and are formatted into metric or imperial
 * text by refreshViews. Views refresh on button clicks, on map location updates, when the service
 * connects, and on "TrackService.STATE_UPDATED" local broadcasts received between onResume and
 * onPause. Until the binding completes mTrackService is null, so every path checks it first.
 */
package com.Allabex.UI.Navigation

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import com.Allabex.Analytics.UsageReporting
import com.Allabex.MapView.ViewMapActivity
import com.Allabex.Model.MapFeatureGeometry
import com.Allabex.R
import com.Allabex.RootView.RootViewActivity
import com.Allabex.Tools.Tracks.TrackService
import com.Allabex.Tracking.TrackStatisticsManager
import com.Allabex.Utilities.GuiUtils
import com.Allabex.Utilities.PlatformUtils
import com.Allabex.Utilities.RateUsUtils
import com.Allabex.Utilities.UnitsUtils

import java.util.UUID

class TrackingFragment : BottomPanelFragment() {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * finishes and after the service drops; public, so callers outside this class can reach the
     * service.
     */
    var mTrackService: TrackService? = null

    /**
     * Cached statistics use null rather than zero for "no value": updateTrackingFragment maps any
     * non-positive statistic to null, and the update*Views methods show the no_value string for
     * null.
     */
    private var distance: Double? = null
    private var averageSpeed: Double? = null
    /**
     * Integer-divided by 1000 before formatting, so 90500 is passed to formatTime as 90.
     */
    private var duration: Long? = null

    // used to only report use of recording once
    private var recordingReported = false

    /**
     * Play and Resume both show the play icon. They differ only when the large button is a text
     * Button, where Play reads as start and Resume as resume.
     */
    private enum class PlayPauseState {
        Play,
        Pause,
        Resume
    }

    /**
     * startService comes before bindService, so the service keeps running after this fragment
     * unbinds in onDestroy. The connection arrives later and asynchronously through mConnection,
     * which is already initialised because property initialisers run at construction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            val intent = Intent(it, TrackService::class.java)
            it.startService(intent)
            it.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // hasActiveTrack is false until the service connects, so onServiceConnected repeats this
        // call once mTrackService is set.
        updateForCurrentPanelState()
    }

    override fun configureViews() {
        super.configureViews()
        stopButton?.setOnClickListener { stop() }
        miniStopButton?.setOnClickListener { stop() }

        // When the service is READY, a click starts a new track on the host map only if the host
        // is a ViewMapActivity and location services are on; the old statistics are cleared so
        // they are not shown for the new track. In any other state the click toggles pause. A
        // click is ignored while the service is unbound.
        playPauseButton?.setOnClickListener {
            mTrackService?.let {trackService ->
                if(TrackService.TrackServiceState.READY == trackService.state()) {
                    val activity = activity
                    if (activity is ViewMapActivity
                            && PlatformUtils.isLocationServiceEnabled(activity)) {
                        trackService.startTrackForMap(activity.map)
                        bottomPanel?.updatePeekHeight()
                        averageSpeed = null
                        distance = null
                        duration = null
                    }
                } else {
                    val isPaused = TrackService.TrackServiceState.PAUSED == trackService.state()
                    // Pausing is always allowed, but resuming needs location services. For
                    // example, TRACKING gives isPaused false and calls setPaused(true), while
                    // PAUSED with location off does nothing.
                    if(!isPaused || PlatformUtils.isLocationServiceEnabled(activity)) {
                        trackService.setPaused(!isPaused)
                    }
                }
                refreshViews()
            }
        }

        // Same logic as the large button, so the collapsed panel controls behave identically.
        miniPlayPauseButton?.setOnClickListener {
            mTrackService?.let {trackService ->
                if(TrackService.TrackServiceState.READY == trackService.state()) {
                    val activity = activity
                    if (activity is ViewMapActivity
                            && PlatformUtils.isLocationServiceEnabled(activity)) {
                        trackService.startTrackForMap(activity.map)
                        bottomPanel?.updatePeekHeight()
                        averageSpeed = null
                        distance = null
                        duration = null
                    }
                } else {
                    val isPaused = TrackService.TrackServiceState.PAUSED == trackService.state()
                    if(!isPaused || PlatformUtils.isLocationServiceEnabled(activity)) {
                        trackService.setPaused(!isPaused)
                    }
                }
                refreshViews()
            }
        }

        // setStopWarningListeners later replaces both play/pause listeners. Within this class,
        // only a new configureViews call installs these handlers again.
        updateForCurrentPanelState()
        refreshViews()
    }

    /**
     * False while the service is unbound, and also whenever the service reports it is not
     * tracking, which includes the paused state.
     */
    fun isTrackRunning(): Boolean {
        return mTrackService?.isTracking() ?: false
    }

    /**
     * A paused track still counts as active, so the panel and its peek height stay visible while
     * recording is paused.
     */
    private fun hasActiveTrack(): Boolean {
        val trackService = mTrackService ?: return false
        return (isTrackRunning() || trackService.state() == TrackService.TrackServiceState.PAUSED)
    }

    /**
     * Compares against the service's shared mapId; false when the host is not a ViewMapActivity.
     */
    private fun isOnTrackingMap(): Boolean {
        val currentMapActivity = ((activity as? ViewMapActivity) ?: return false)
        return currentMapActivity.map.mapId == TrackService.mapId
    }

    /**
     * False for a null ID and while the service is unbound.
     */
    fun isTrackingLine(mapFeatureID: UUID?): Boolean {
        return mapFeatureID?.let { mTrackService?.isTrackingLine(mapFeatureID) } ?: false
    }

    fun getCurrentTrack(): MapFeatureGeometry? {
        return mTrackService?.mTrack
    }

    /**
     * Returns a pixel height from dimension resources. Screens wider than 590dp, or any landscape
     * screen, use the two-button landscape height. For example, a 411dp portrait phone with a
     * paused track gets minimized_dashboard_height. The result is 0 when no track is active, and
     * null when the context is not a ViewMapActivity.
     */
    override fun getSmallPeekHeight(context: Context?): Float? {
        if (context is ViewMapActivity) {
            val res = context.resources ?: return null
            val orientation = res.configuration.orientation
            val widthInDp = GuiUtils.pixelsToDp(res.displayMetrics.widthPixels, context)
            return when {
                (widthInDp > 590)
                    || (Configuration.ORIENTATION_LANDSCAPE == orientation) -> {
                if (hasActiveTrack()) res.getDimension(R.dimen.minimized_dashboard_height_land_2_Buttons) else 0f
            }
            else -> if (hasActiveTrack()) { res.getDimension(R.dimen.minimized_dashboard_height) } else 0f
            }
        }
        return null
    }

    /**
     * Does nothing unless the host is a live ViewMapActivity. With an active track the base class
     * decides visibility. Without one, the expanded layout is hidden; the peek layout is hidden in
     * the collapsed state and shown in every other state.
     */
    override fun updateForCurrentPanelState() {
        val mapActivity = ((activity as? ViewMapActivity) ?: return)
        if(!mapActivity.isFinishing) {
            if (hasActiveTrack()) {
                super.updateForCurrentPanelState()
            } else {
                when (panelState) {
                    BottomSheetBehavior.STATE_EXPANDED -> expandedLayout?.visibility = View.INVISIBLE
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        peekLayout?.visibility = View.INVISIBLE
                        expandedLayout?.visibility = View.INVISIBLE
                    }
                    else -> {
                        expandedLayout?.visibility = View.INVISIBLE
                        peekLayout?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Location and speed change only when this map is the one being tracked, but course follows
     * every update's bearing.
     */
    override fun onMapLocationUpdated(location: Location) {
        if(isOnTrackingMap()) {
            this.location = location
            speed = location.speed.toDouble()
            updateTrackingFragment()
        }
        course = location.bearing
    }

    /**
     * Reads statistics for the current track's folderItemID. If the track or its ID is null, the
     * cached values are left as they were. Without an active track they are cleared. Views are
     * refreshed in every case.
     */
    fun updateTrackingFragment() {
        if (hasActiveTrack()) {
            mTrackService?.mTrack?.folderItemID?.let { folderItemID ->
                val stats = TrackStatisticsManager.instance(context).statisticsForLine(folderItemID)
                val avgSpeed = stats.averageSpeed()
                val newDistance = stats.distance()
                val newDuration = stats.duration()
                averageSpeed = if (avgSpeed > 0) { avgSpeed } else null
                distance = if (newDistance > 0) { newDistance } else null
                duration = if (newDuration > 0) { newDuration } else null
            }
        } else {
            averageSpeed = null
            distance = null
            duration = null
        }
        refreshViews()
    }

    //region Views
    private fun refreshViews() {
        // getString needs an attached fragment, so refreshing is skipped until the fragment is
        // added. updateTrackState runs first because it decides which listeners and controls
        // apply.
        if(!isAdded) {
            return
        }

        updateTrackState()
        updateCourse()
        showBearing()
        updateSpeed()
        updateDistanceViews()
        updateSpeedViews()
        updateDurationViews()
        setStatusText("")
    }

    /**
     * Has three outcomes. A track running on another map hides the stop controls and swaps in
     * warning listeners. Otherwise the text and controls follow the service state. With no
     * service, the starting text shows and the play/pause icon is left unchanged.
     */
    private fun updateTrackState() {
        mTrackService?.let {trackService ->
            if (isTrackRunning() && !isOnTrackingMap()) {
                stopButton?.visibility = View.INVISIBLE
                miniStopButton?.visibility = View.INVISIBLE
                setStopWarningListeners()

                val text = getString(R.string.tracking_on_other_map)
                setCurrentLocationText(text)
                updatePlayPauseState(PlayPauseState.Play)
            } else {
                when (trackService.state()) {
                    TrackService.TrackServiceState.TRACKING -> {
                        // Reported at most once for each fragment instance, however many times the
                        // state returns to TRACKING.
                        if (!recordingReported) {
                            recordingReported = true
                            UsageReporting.reportEvent("Tools Usage", "Track Tool - recording")
                        }
                        setCurrentLocationText(getString(R.string.recording))
                        updatePlayPauseState(PlayPauseState.Pause)
                        setControlsVisible(true)
                    }
                    TrackService.TrackServiceState.WAITING_FOR_FIX -> {
                        setCurrentLocationText(
                            getString(R.string.waiting_for_location_fix_))
                        updatePlayPauseState(PlayPauseState.Pause)
                        // The stop controls stay hidden until a fix arrives. An inaccurate fix
                        // shows them.
                        setControlsVisible(false)
                    }
                    TrackService.TrackServiceState.INACCURATE_FIX -> {
                        setCurrentLocationText(
                            getString(R.string.inaccurate_location_fix_))
                        updatePlayPauseState(PlayPauseState.Pause)
                        setControlsVisible(true)
                    }
                    TrackService.TrackServiceState.PAUSED -> {
                        setCurrentLocationText(getString(R.string.paused))
                        updatePlayPauseState(PlayPauseState.Resume)
                        setControlsVisible(true)
                    }
                    TrackService.TrackServiceState.READY -> {
                        setCurrentLocationText(getString(R.string.ready))
                        updatePlayPauseState(PlayPauseState.Play)
                        setControlsVisible(false)
                    }
                    else -> {
                        // Covers every state not listed above.
                        setCurrentLocationText(getString(R.string.starting_))
                        updatePlayPauseState(PlayPauseState.Play)
                        setControlsVisible(false)
                    }
                }
            }
        } ?: run {
            // Runs only when mTrackService is null, because each branch of the let block yields
            // Unit rather than null.
            setCurrentLocationText(getString(R.string.starting_))
            setControlsVisible(false)
        }
    }

    /**
     * Replaces both play/pause handlers with a prompt that offers to open the map being tracked.
     * When this map is the tracking map, a click does nothing.
     */
    private fun setStopWarningListeners() {
        playPauseButton?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            if (!isOnTrackingMap()) {
                if (!activity.isFinishing) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.already_tracking)
                    builder.setMessage(R.string.pdf_maps_is_already_recording)
                    builder.setPositiveButton(R.string.yes_button_text) { _, _ ->
                        this@TrackingFragment.activity?.let {
                            if(!it.isFinishing)
                                // The activity is looked up again inside the callback because the
                                // dialog can be answered after the fragment's host has changed or
                                // started finishing.
                                it.startActivity(RootViewActivity.createViewMapIntent(it, TrackService.mapId))
                        }
                    }
                    builder.setNegativeButton(R.string.no_button_text, null)
                    builder.show()
                }
            }
        }

        miniPlayPauseButton?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            if (!isOnTrackingMap()) {
                if (!activity.isFinishing) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.already_tracking)
                    builder.setMessage(R.string.pdf_maps_is_already_recording)
                    builder.setPositiveButton(R.string.yes_button_text) { _, _ ->
                        this@TrackingFragment.activity?.let {
                            if(!it.isFinishing)
                                it.startActivity(RootViewActivity.createViewMapIntent(it, TrackService.mapId))
                        }
                    }
                    builder.setNegativeButton(R.string.no_button_text, null)
                    builder.show()
                }
            }
        }
    }

    /**
     * The label is set even when no duration exists, so both panels always show a title.
     */
    private fun updateDurationViews() {
        val durationText = duration?.let { UnitsUtils.formatTime(it / 1000) } ?: getString(R.string.no_value)
        val labelText = getString(R.string.duration_label)

        data4Label?.text = labelText
        miniData4Label?.text = labelText
        data4Value?.text = durationText
        miniData4Value?.text = durationText
    }

    /**
     * The stored speed is scaled by the unit-specific constant only when it is non-null, and the
     * label follows the unit setting either way. A null speed shows no_value under the matching
     * mph or kph label.
     */
    private fun updateSpeedViews() {
        var adjustableAverageSpeed = averageSpeed

        val labelText = if (UnitsUtils.useImperialUnits()) {
            adjustableAverageSpeed?.let { adjustableAverageSpeed = it * UnitsUtils.SCALE_METERS_PER_SECOND_TO_MI_PER_HOUR }
            getString(R.string.avg_speed_label_mph)
        } else {
            adjustableAverageSpeed?.let { adjustableAverageSpeed = it * UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR }
            getString(R.string.avg_speed_label_kph)
        }

        // String.format uses the default locale, so the decimal separator follows the device.
        val text = adjustableAverageSpeed?.let { String.format(getString(R.string.two_digit_value), it) } ?: getString(R.string.no_value)

        data3Label?.text = labelText
        miniData3Label?.text = labelText
        data3Value?.text = text
        miniData3Value?.text = text
    }

    /**
     * Same pattern as the speed views: the distance is scaled to miles or kilometres only when
     * present, and the label always matches the unit setting.
     */
    private fun updateDistanceViews() {
        var adjustableDistance = distance

        val labelText = if (UnitsUtils.useImperialUnits()) {
            adjustableDistance?.let { adjustableDistance = it * UnitsUtils.SCALE_METERS_TO_MILES }
            getString(R.string.distance_label_miles)
        } else {
            adjustableDistance?.let { adjustableDistance = it * UnitsUtils.SCALE_METERS_TO_KILOMETERS }
            getString(R.string.distance_label_km)
        }

        var text = adjustableDistance?.let { String.format(getString(R.string.two_digit_value), it) } ?: getString(R.string.no_value)
        data2Value?.text = text
        miniData2Value?.text = text
        miniData2Label?.text = labelText
        data2Label?.text = labelText
    }

    /**
     * The large button can be either an ImageButton or a text Button, so it gets an icon or a
     * label. The mini button always gets an icon.
     */
    private fun updatePlayPauseState(state: PlayPauseState) {
        if (state == PlayPauseState.Play || state == PlayPauseState.Resume) {
            miniPlayPauseButton?.setImageResource(R.drawable.play)
        } else {
            miniPlayPauseButton?.setImageResource(R.drawable.pause)
        }
        playPauseButton?.let {
            if (it is ImageButton) {
                if (state == PlayPauseState.Play || state == PlayPauseState.Resume) {
                    it.setImageResource(R.drawable.play)
                } else {
                    it.setImageResource(R.drawable.pause)
                }
            } else if (it is Button) {
                it.text = when (state) {
                    PlayPauseState.Play -> getString(R.string.start_tracking)
                    PlayPauseState.Resume -> getString(R.string.resume_tracking)
                    else -> getString(R.string.pause_tracking)
                }
            }
        }
    }

    /**
     * Both stop buttons get the same alpha target and visibility. The large stop button's icon or
     * text is reset on every call.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (visible) {
            stopButton?.apply {
                animate()?.alpha(1.0f)
                visibility = View.VISIBLE
            }
            miniStopButton?.apply {
                animate()?.alpha(1.0f)
                visibility = View.VISIBLE
            }
        } else {
            stopButton?.apply {
                animate()?.alpha(0.0f)
                visibility = View.INVISIBLE
            }
            miniStopButton?.apply {
                animate()?.alpha(0.0f)
                visibility = View.INVISIBLE
            }
        }
        stopButton?.let {
            if (it is ImageButton) {
                it.setImageResource(R.drawable.stop)
            } else if (it is Button) {
                it.text = getString(R.string.stop_tracking)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //region MapFeatureTrackService

    override fun onPause() {
        // Unregistering here pairs with registering in onResume, so state broadcasts are missed
        // while the fragment is paused.
        super.onPause()
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(mTrackServiceStatusReceiver) }
    }

    /**
     * Ignores every action other than the state-update action registered in onResume.
     */
    private val mTrackServiceStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("TrackService.STATE_UPDATED" == intent.action) {
                refreshViews()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            val intentFilter = IntentFilter().apply { addAction("TrackService.STATE_UPDATED") }
            LocalBroadcastManager.getInstance(it).registerReceiver(mTrackServiceStatusReceiver, intentFilter)
        }
    }

    /**
     * unbindService throws IllegalArgumentException when this connection is not bound; that case
     * is logged and ignored. No unbind happens if the activity is already gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            activity?.unbindService(mConnection)
        } catch (ex: IllegalArgumentException) {
            Log.i("TRACKING_FRAGMENT", "failed to unbind service")
        }
    }

    /**
     * On connect, hasActiveTrack may change from false to true, so panel state, peek height and
     * views are recomputed in that order.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mTrackService = (service as TrackService.Binder).service
            updateForCurrentPanelState()
            bottomPanel?.updatePeekHeight()
            refreshViews()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Views are not refreshed here; the next refresh shows the starting text.
            mTrackService = null
        }
    }
    //endregion

    fun start(): Boolean {
        // Returns false only when the host is not a ViewMapActivity, and true otherwise, whether
        // it shows the dialog or starts GPS. If another map is already tracking, it offers to open
        // that map instead of starting GPS.
        val viewMapActivity = (activity as? ViewMapActivity) ?: return false
        RateUsUtils.setToolUsedFlag("GPS_TRACKING_USED", viewMapActivity)
        val map = viewMapActivity.map
        if(TrackService.isStarted && TrackService.mapId!=null && map.mapId!=TrackService.mapId) {
            val builder = AlertDialog.Builder(viewMapActivity)
            builder.setTitle(R.string.already_tracking)
            builder.setMessage(R.string.pdf_maps_is_already_recording)
            builder.setIcon(R.drawable.warningyellow)
            builder.setPositiveButton(R.string.yes) { _, _ ->
                val intent = RootViewActivity.createViewMapIntent(viewMapActivity, TrackService.mapId)
                viewMapActivity.startActivity(intent)
            }
            builder.setNegativeButton(R.string.no, null)
            builder.create().show()
        } else {
            viewMapActivity.startGPS()
        }
        return true
    }

    /**
     * Does nothing while unbound. After stopping, the running-service bar and peek height update
     * before the views so the panel resizes for the ended track.
     */
    fun stop() {
        val trackService = mTrackService ?: return
        trackService.stopTracking()
        bottomPanel?.updateRunningServiceBar()
        bottomPanel?.updatePeekHeight()
        refreshViews()
    }

    /**
     * Stores the bearing, then redraws everything through refreshViews.
     */
    fun updateBearing(bearing: Float?) {
        this.bearing = bearing
        refreshViews()
    }

    companion object {
        /**
         * Constant identifier string for this fragment.
         */
        const val TAG = "TrackingFragment"
    }
}
