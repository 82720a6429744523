/*
 * Fills the bottom navigation panel with distance, ETA, time to target, bearing, course, speed and
 * a destination or status line, all taken from NavigationService. configureViews wires both stop
 * buttons and hides the play/pause controls. It then calls refreshViews, which reads the service's
 * last calculation and location and passes them to updateNavigationData. Every null argument there
 * becomes a placeholder string, so passing all nulls clears the panel. onResume runs the same
 * refresh, so values produced while the fragment was paused are shown.
 */
package com.Allabex.UI.Navigation

import android.content.Context
import android.content.res.Configuration
import android.location.Location
import android.view.View
import com.Allabex.MapView.ViewMapActivity
import com.Allabex.R
import com.Allabex.Tools.Navigation.NavigationService
import com.Allabex.Tools.Navigation.NavigationService.ENavigationServiceState
import com.Allabex.Utilities.GuiUtils
import com.Allabex.Utilities.UnitsUtils
import java.text.DateFormat
import java.util.Date

class NavigationFragment : BottomPanelFragment() {

    override fun configureViews() {
        super.configureViews()
        // The full-size and mini stop buttons act the same way: they stop the service, then ask
        // the host to redraw if it is a ViewMapActivity.
        this.stopButton?.setOnClickListener {
            val context = activity
            if (context != null) {
                NavigationService.stopNavigation(context)
                val activity = this.activity as? ViewMapActivity
                activity?.invalidateView()
            }
        }
        this.miniStopButton?.setOnClickListener {
            val context = activity
            if (context != null) {
                NavigationService.stopNavigation(context)
                val activity = this.activity as? ViewMapActivity
                activity?.invalidateView()
            }
        }

        // INVISIBLE keeps the full button's space in the layout, while GONE removes the mini
        // button entirely.
        this.playPauseButton?.visibility = View.INVISIBLE
        this.miniPlayPauseButton?.visibility = View.GONE

        updateForCurrentPanelState()

        refreshViews()
    }

    private fun refreshViews() {
        val navigationCalculation = NavigationService.lastCalculation
        val location = NavigationService.lastLocation
        if (navigationCalculation != null) {
            updateNavigationData(bearing = navigationCalculation.bearingToTarget.toFloat(),
                    distance = navigationCalculation.distanceToTarget,
                    avgSpeed = navigationCalculation.runningAverageSpeedMps,
                    timeToTarget =  navigationCalculation.timeToTargetSeconds,
                    targetEta = navigationCalculation.targetEta,
                    currentCourse = navigationCalculation.currentCourse,
                    location = location)
        } else {
            // Without a calculation the location is dropped too, so the panel shows placeholders
            // even when a fix exists.
            updateNavigationData(null, null, null, null, null, null, null)
        }
    }

    fun updateNavigationData(bearing: Float?,
                             distance: Double?,
                             avgSpeed: Double?,
                             timeToTarget: Long?,
                             targetEta: Date?,
                             currentCourse: Double?,
                             location: Location?) {

        // getString needs an attached fragment, so updates that arrive before attach or after
        // detach are ignored.
        if (!isAdded) return

        this.speed = location?.let { it.speed.toDouble() }
        updateSpeed()

        val formattedDistance: String
        val distanceLabelText: String
        // The unit setting picks both the number and its label. A null distance shows the no-value
        // string under the chosen label.
        if (UnitsUtils.useImperialUnits()) {
            // metres to miles
            formattedDistance = distance?.let { String.format(getString(R.string.two_digit_value), it * UnitsUtils.SCALE_METERS_TO_MILES) } ?: getString(R.string.no_value)
            distanceLabelText = getString(R.string.distance_label_miles)
        } else {
            // metres to kilometres
            formattedDistance = distance?.let { String.format(getString(R.string.two_digit_value), it * UnitsUtils.SCALE_METERS_TO_KILOMETERS) } ?: getString(R.string.no_value)
            distanceLabelText =getString(R.string.distance_label_km)
        }

        this.data2Value?.text = formattedDistance
        this.miniData2Value?.text = formattedDistance
        this.miniData2Label?.text = distanceLabelText
        this.data2Label?.text = distanceLabelText


        // Bearing, speed and course are stored in the base panel's fields and drawn by its
        // helpers, with null values passed on unchanged.
        this.bearing = bearing
        showBearing()
        this.course = currentCourse?.let { it.toFloat() }
        updateCourse()

        val formattedTime = if (timeToTarget != null) UnitsUtils.formatTime(timeToTarget) else getString(R.string.navigation_no_time)
        this.data4Value?.text = formattedTime
        this.miniData4Value?.text = formattedTime

        // The ETA shows only a short clock time in the default locale, with no date.
        val eta = if (targetEta != null) DateFormat.getTimeInstance(DateFormat.SHORT).format(targetEta) else getString(R.string.navigation_no_eta)
        this.data3Value?.text = eta
        this.miniData3Value?.text = eta

        // While there is no usable fix, the destination line carries the fix message and the
        // status label is cleared. Otherwise the line shows the destination name, or the formatted
        // current location if there is no name, with a matching label.
        val currentLocationTextResource: Int?
        val destinationText: String?

        when (NavigationService.state) {
            ENavigationServiceState.WAITING_FOR_FIX -> {
                destinationText = getString(R.string.waiting_for_location_fix_)
                currentLocationTextResource = null

            }
            ENavigationServiceState.LOW_ACCURACY_FIX -> {
                destinationText = getString(R.string.inaccurate_location_fix_)
                currentLocationTextResource = null
            }
            else -> {
                val destinationName = NavigationService.getDestinationName()
                destinationText = destinationName ?: formatLocation(location = location)
                currentLocationTextResource = if (destinationName != null) R.string.destination else R.string.current_location_label
            }
        }

        this.setCurrentLocationText(destinationText)
        this.setStatusText(currentLocationTextResource?.let { getString(it) })
    }

    override fun onResume() {
        super.onResume()
        this.refreshViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A width over 590 dp or landscape orientation picks the one-button landscape height. For
     * example, a 411 dp portrait phone gets minimized_dashboard_height, while a 600 dp portrait
     * tablet gets the landscape value. With no context the result is null.
     */
    override fun getSmallPeekHeight(context: Context?): Float? {
        val resources = context?.getResources()
        if (resources != null) {
            val displayMetrics = resources.displayMetrics
            val orientation = resources.configuration.orientation
            val dpWidth = GuiUtils.pixelsToDp(displayMetrics.widthPixels, context)

            if (dpWidth > 590 || Configuration.ORIENTATION_LANDSCAPE == orientation) {
                resources.getDimension(R.dimen.map_view_toolbar_height)
                return resources.getDimension(R.dimen.minimized_dashboard_height_land_1_Button)
            } else {
                resources.getDimension(R.dimen.map_view_toolbar_height)
                return resources.getDimension(R.dimen.minimized_dashboard_height)
            }
        }
        return null
    }
}
