/*
 * Abstract base for the navigation dashboard shown in a bottom sheet; subclasses fill in the
 * protected readings and call the update helpers. It inflates a root layout and builds two scenes
 * over sceneRoot, then enters the wide one when the screen is wider than 590dp or in landscape,
 * otherwise the portrait one. Entering a scene replaces the views under sceneRoot, so every switch
 * rebinds all view fields, reapplies configuration and reapplies the stored panel state. The host
 * feeds in the panel state, drag fractions and compass readings. canDetectOrientation lives in the
 * companion object, so it is shared by all instances.
 */
package com.Allabex.UI.Navigation

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.transition.Scene
import android.support.transition.TransitionManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.Allabex.Location.MapGeometry
import com.Allabex.MapView.BottomPanel
import com.Allabex.MapView.ViewMapActivity
import com.Allabex.R
import com.Allabex.Utilities.GuiUtils
import com.Allabex.Utilities.UnitsUtils

abstract class BottomPanelFragment : Fragment() {
    /**
     * Container whose children are swapped when a scene is entered.
     */
    var sceneRoot : ViewGroup? = null

    private var data1Value : TextView? = null
    private var miniData1Value : TextView? = null
    private var miniData1Label : TextView? = null
    private var data1Label : TextView? = null
    private var compassView: CompassView? = null
    private var bearingValue : TextView? = null
    private var courseValue: TextView? = null
    private var statusText: TextView? = null
    private var currentLocation: TextView? = null

    /**
     * The readings below are left null for "no value", which the helpers render as the no_value
     * string.
     */
    protected var speed: Double? = null
    protected var location: Location? = null
    protected var course: Float? = null
    protected var bearing: Float? = null
    protected var stopButton : View? = null
    protected var playPauseButton : View? = null
    protected var miniStopButton : ImageButton? = null
    protected var miniPlayPauseButton : ImageButton? = null
    protected var data2Value : TextView? = null
    protected var miniData2Value : TextView? = null
    protected var miniData2Label : TextView? = null
    protected var data2Label : TextView? = null
    protected var data4Value : TextView? = null
    protected var data4Label : TextView? = null
    protected var miniData4Value : TextView? = null
    protected var miniData4Label : TextView? = null
    protected var data3Value : TextView? = null
    protected var data3Label : TextView? = null
    protected var miniData3Value : TextView? = null
    protected var miniData3Label : TextView? = null
    protected var peekLayout: ConstraintLayout? = null
    protected var expandedLayout: ConstraintLayout? = null
    @JvmField protected var bottomPanel: BottomPanel? = null
    /**
     * Kept across scene swaps so refreshViews can reapply it to the newly bound layouts.
     */
    protected var panelState: Int = BottomSheetBehavior.STATE_COLLAPSED
    var portraitScene : Scene? = null
    var wideScene : Scene? = null

    companion object {
        /**
         * Shared by every instance and only copied into a compass by configureViews.
         */
        var canDetectOrientation : Boolean = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps this instance, and so the panel state and readings, across configuration changes,
        // while the views are still recreated.
        retainInstance = true
        val v = inflater.inflate(R.layout.gps_panel_root, container, false)
        val root = v.findViewById<View>(R.id.scene_root) as ViewGroup
        sceneRoot = root
        // Both scenes are only prepared here; neither is entered until onViewCreated picks one.
        portraitScene = Scene.getSceneForLayout(root, R.layout.gps_dashboard_view, activity as Context)
        wideScene = Scene.getSceneForLayout(root, R.layout.gps_dashboard_view_wide, activity as Context)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        configureViews()

        val context = context

        // A scene is entered only when hosted by ViewMapActivity; otherwise the views bound above
        // come from gps_panel_root alone.
        val activityViewMap = context as? ViewMapActivity
        activityViewMap?.resources?.let {
            val currentWidthDp = GuiUtils.pixelsToDp(it.displayMetrics.widthPixels, context)
            val currentOrientation = it.configuration.orientation
            // A 600dp-wide portrait screen takes the wide scene, while a 400dp portrait screen
            // takes the portrait one.
            if (currentWidthDp > 590 || currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                transitionToWide()
            } else {
                transitionToPortrait()
            }
        }
    }

    /**
     * No-op hook for subclasses.
     */
    open fun onMapLocationUpdated(location: Location) {

    }

    fun setBottomPanel(bottomPanel: BottomPanel) {
        this.bottomPanel = bottomPanel
    }

    /**
     * Applies the new state immediately to the current layouts.
     */
    fun setCurrentState(state: Int) {
        panelState = state
        updateForCurrentPanelState()
    }

    /**
     * Expanded hides only the peek layout, and collapsed (the default) hides the expanded layout
     * and shows the peek one. Any other state shows both.
     */
    open fun updateForCurrentPanelState() {
        when(panelState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                // expandedLayout is not touched here, so it keeps whatever visibility an earlier
                // state gave it.
                peekLayout?.visibility = View.INVISIBLE
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                expandedLayout?.visibility = View.INVISIBLE
                peekLayout?.visibility = View.VISIBLE
            }
            else -> {
                peekLayout?.visibility = View.VISIBLE
                expandedLayout?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * slidePercent also drives the cross-fade below, 0 showing only the peek layout and 1 only the
     * expanded one. The compass is scaled to the size dimension times slidePercent; the ±100 terms
     * cancel. For a 120dp dimension at 0.5 the target is 60dp, so a compass 120dp tall gets scale
     * 0.5, and at 0 it shrinks to nothing.
     */
    open fun onAnimateDrag(slidePercent: Float) {
        val landscapeCompassSize = R.dimen.navigation_panel_compass_size_land
        val portraitCompassSize = R.dimen.navigation_panel_compass_size
        val defaultCompassSize = 100
        // isAdded guards the resources access, which needs an attached fragment.
        if (compassView != null && isAdded) {
            val activity = activity
            val currentOrientation = resources.configuration.orientation
            val screenSize = Point()
            // Uses the real display size here, whereas onViewCreated and getSmallPeekHeight use
            // displayMetrics.
            activity?.windowManager?.defaultDisplay?.getRealSize(screenSize)
            val currentWidthDp = GuiUtils.pixelsToDp(screenSize.x, activity)
            val compassSize = if (currentWidthDp > 590 || currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity?.resources?.getDimension(landscapeCompassSize)
            } else {
                activity?.resources?.getDimension(portraitCompassSize)
            }
            compassSize?.let {compassSizePx ->
                var compassSizeDp = GuiUtils.pixelsToDp(compassSizePx.toInt(), activity).toFloat()
                compassSizeDp *= slidePercent
                val targetScale = (defaultCompassSize.toFloat() + compassSizeDp) - defaultCompassSize.toFloat()
                val currentCompassHeight = compassView?.height ?: 0
                val compassViewHeightDp = GuiUtils.pixelsToDp(currentCompassHeight, activity).toFloat()
                // Skipped until the compass has been laid out, which also avoids dividing by zero.
                if (compassViewHeightDp > 0) {
                    val scale = targetScale / compassViewHeightDp
                    compassView?.scaleX = scale
                    compassView?.scaleY = scale
                }
            }
            expandedLayout?.alpha = slidePercent
            peekLayout?.alpha = (1 - slidePercent)
        }
    }

    /**
     * Returns null without a context and 0 on narrow portrait screens. On wide or landscape
     * screens it returns the sum of the toolbar, handle, two-button dashboard and running-service
     * heights, all in pixels.
     */
    open fun getSmallPeekHeight(context: Context?) : Float? {
        context?.resources?.let { res ->

            val currentWidthDp = GuiUtils.pixelsToDp(res.displayMetrics.widthPixels, context)
            val currentOrientation = res.configuration.orientation
            
            return when {
                (currentWidthDp > 590 || currentOrientation == Configuration.ORIENTATION_LANDSCAPE) -> {
                    val aboveBottomPanelHeight = res.getDimension(R.dimen.map_view_toolbar_height)
                    val bottomHandleHeightPx = res.getDimension(R.dimen.bottom_sheet_handle_height)
                    val buttonSize = res.getDimension(R.dimen.minimized_dashboard_height_land_2_Buttons)
                    aboveBottomPanelHeight + bottomHandleHeightPx + buttonSize + res.getDimension(R.dimen.bottom_panel_running_service_height)
                }
                else -> {
                    0F
                }
            }
        }

        return null
    }

    fun transitionToWide() {
        // The scene replaces the views under sceneRoot, so refreshViews must rebind before any
        // field is used again.
        wideScene?.let { TransitionManager.go(it) }
        refreshViews()
    }

    fun transitionToPortrait() {
        portraitScene?.let { TransitionManager.go(it) }
        refreshViews()
    }

    /**
     * Looks every id up in the whole given hierarchy. An id absent from the current scene leaves
     * its field null, and each later use goes through ?. and is skipped.
     */
    private fun bindViews(view: View?) {
        view ?: return
        stopButton = view.findViewById(R.id.stopButton)
        miniStopButton = view.findViewById(R.id.miniStopButton)
        playPauseButton = view.findViewById(R.id.playPauseButton)
        miniPlayPauseButton = view.findViewById(R.id.miniPlayPauseButton)
        data1Value = view.findViewById(R.id.data1Value)
        data1Label = view.findViewById(R.id.data1Label)
        miniData1Value = view.findViewById(R.id.miniData1Value)
        miniData1Label = view.findViewById(R.id.miniData1Label)
        data2Value = view.findViewById(R.id.data2Value)
        data2Label = view.findViewById(R.id.data2Label)
        miniData2Value = view.findViewById(R.id.miniData2Value)
        miniData2Label = view.findViewById(R.id.miniData2Label)
        data3Value = view.findViewById(R.id.data3Value)
        data3Label = view.findViewById(R.id.data3Label)
        miniData3Value = view.findViewById(R.id.miniData3Value)
        miniData3Label = view.findViewById(R.id.miniData3Label)
        data4Value = view.findViewById(R.id.data4Value)
        data4Label = view.findViewById(R.id.data4Label)
        miniData4Value = view.findViewById(R.id.miniData4Value)
        miniData4Label = view.findViewById(R.id.miniData4Label)
        compassView = view.findViewById(R.id.navCompassView)
        bearingValue = view.findViewById(R.id.bearingValue)
        courseValue = view.findViewById(R.id.courseValue)
        peekLayout = view.findViewById(R.id.peekLayout)
        expandedLayout = view.findViewById(R.id.expandedLayout)
        currentLocation = view.findViewById(R.id.currentLocation)
        statusText = view.findViewById(R.id.statusText)
    }

    private fun refreshViews() {
        // Binding must come first so that configuration and panel state land on the newly entered
        // views.
        bindViews(view)
        configureViews()
        updateForCurrentPanelState()
    }

    /**
     * Open so subclasses can configure their own views; it runs after every rebind.
     */
    open fun configureViews() {
        compassView?.mCanDetectOrientation = canDetectOrientation
    }

    protected fun setStatusText(text: String?) {
        if(!text.isNullOrEmpty()) {
            statusText?.visibility = View.VISIBLE
            statusText?.text = text
        } else {
            // INVISIBLE keeps the space the text occupies, so the layout does not shift.
            statusText?.visibility = View.INVISIBLE
        }
    }

    /**
     * Returns null when there is no location, the host is not a ViewMapActivity or is finishing,
     * or the map has no geometry or georeferencing.
     */
    protected fun formatLocation(location: Location?): String? {
        val location = location ?: return null
        val activityViewMap = activity as? ViewMapActivity ?: return null
        if (activityViewMap.isFinishing) {
            return null
        }

        val geometry = MapGeometry.getInstance().getGeometryForMap(activityViewMap.map)
        val displayText = geometry?.georeferencing?.formattedCoordinateFromLocation(location)

        // Non-breaking spaces keep the coordinate text from wrapping in the middle.
        return displayText?.replace(" ", "\u00A0")
    }

    protected fun setCurrentLocationText(text: String?) {
        if(!text.isNullOrEmpty()) {
            currentLocation?.visibility = View.VISIBLE
            currentLocation?.text = text
        } else {
            currentLocation?.visibility = View.INVISIBLE
        }
    }

    /**
     * A bearing is shown as formatted text and pushed to the compass. A null bearing shows
     * no_value and tells the compass it has none.
     */
    protected fun showBearing() {
            bearing?.let {bearing ->
                bearingValue?.let { view -> view.text = String.format(getString(R.string.azimuth_format), bearing) }
                compassView?.hasBearing(true)
                compassView?.updateBearing(bearing)
            }
            if(bearing == null) {
                bearingValue?.let { it.text = getString(R.string.no_value) }
                compassView?.hasBearing(false)
            }
    }

    /**
     * Mirrors showBearing for the course value and its compass indicator.
     */
    protected fun updateCourse() {
        course?.let {
            courseValue?.let {text -> text.text = String.format(getString(R.string.azimuth_format), it) }
            compassView?.hasCourse(true)
            compassView?.updateCourse(it)
        }
        if(course == null) {
            courseValue?.text = getString(R.string.no_value)
            compassView?.hasCourse(false)
        }
    }

    /**
     * speed is scaled from metres per second into mph or km/h according to the units setting. The
     * full and mini dashboard slots receive the same text and label.
     */
    protected fun updateSpeed() {
        var labelString: String?
        var speedVal: Double? = speed
        if(UnitsUtils.useImperialUnits()) {
            if(speedVal != null) {
                speedVal = speedVal?.times(UnitsUtils.SCALE_METERS_PER_SECOND_TO_MI_PER_HOUR)
            }

            labelString = getString(R.string.speed_label_mph)
        } else {
            if(speedVal != null) {
                speedVal = speedVal?.times(UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR)
            }
            labelString = getString(R.string.speed_label_kph)
        }

        val speedFormat = getString(R.string.two_digit_value)
        val speedText = if (speedVal != null) String.format(speedFormat, speedVal) else getString(R.string.no_value)
        data1Value?.text = speedText
        miniData1Value?.text = speedText
        miniData1Label?.text = labelString
        data1Label?.text = labelString  // speed
    }

    /**
     * Changes the shared flag for all instances. A compass only picks it up at its next
     * configureViews.
     */
    fun canDetectOrientation(canDetect: Boolean) {
        canDetectOrientation = canDetect
    }

    fun onCompassSensorChanged(azimuth: Float) {
        // Ignored until the compass view has been bound.
        compassView?.onCompassSensorChanged(azimuth)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
