/*
 * Hosts a bottom sheet on the map screen that swaps one of four fragments (GPS, tracking,
 * navigation, start navigation) into a single container, chosen by the selected tab and by whether
 * the navigation service is running. onAttachedToParent must run after inflation, since it needs
 * bottomSheet from onFinishInflate. It wires the sheet callback, looks up activity-level views and
 * restores the tab and sheet state that saveState stores under the same preference keys. Sheet
 * state changes pass through updateCurrentState into the current fragment, visibility and peek
 * height, while drag offsets fade the toolbar, tabs and handles. Local navigation broadcasts,
 * listened to from resume to pause, switch the navigation fragments and feed bearing and route
 * data to them.
 */
package com.Allabex.MapView

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.location.Location
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.Allabex.R
import com.Allabex.Tools.Navigation.NavigationService
import com.Allabex.Tools.Tracks.TrackService
import com.Allabex.UI.DisabledBottomSheetBehaviour
import com.Allabex.UI.Navigation.BottomPanelFragment
import com.Allabex.UI.Navigation.CompassView
import com.Allabex.UI.Navigation.NavigationFragment
import com.Allabex.UI.Navigation.StartNavigationFragment
import com.Allabex.UI.Navigation.TrackingFragment
import com.Allabex.Utilities.GuiUtils

import java.util.Date

/**
 * View that contains a tab displaying different information related to various 'activities' (tracking, navigation, GPS)
 * controlled by an instance of ViewMapActivity.
 */
class BottomPanel : RelativeLayout, LifecycleObserver, TabLayout.OnTabSelectedListener {
    
    /**
     * Tab positions used by selectTab, saveState and the resume logic. They have to follow the tab
     * order in the inflated TabLayout, because onTabSelected itself matches tabs by title text,
     * not by position.
     */
    companion object{
        const val NAVIGATION_TAB_INDEX : Int = 2
        const val TRACKING_TAB_INDEX : Int = 1
        const val GPS_TAB_INDEX : Int = 0

        /**
         * Width threshold in dp used in onConfigurationChanged. At or below it, and not in
         * landscape, the current fragment gets its portrait layout; otherwise it gets the wide
         * one.
         */
        const val TABLET_SIZE : Int = 590
        /**
         * Shared by every BottomPanel because it lives in the companion. True means the
         * calibration or no-compass notice is still due. initLayout loads it from the
         * display_calibration_message preference (default true), and updateCurrentState clears it
         * after the notice is shown on the first expansion.
         */
        private var calibrationMessageShown = true

        fun getShownCalibrationMessage() : Boolean{
            return calibrationMessageShown
        }

        /**
         * Changes only the in-memory flag; the preference is not written here.
         */
        fun setShownCalibrationMessage(shown : Boolean){
            calibrationMessageShown = shown
        }

    }

    private var compassView : CompassView? = null
    private var tabLayout : TabLayout? = null
    private var handleFlatImage : ImageView? = null
    private var handleDownImage : ImageView? = null
    private var mapToolBar : RelativeLayout? = null
    private var bottomSheet : BottomPanel? = null
    private var bottomSheetHandle : ConstraintLayout? = null
    private var gpsViewModeButton: ImageButton? = null
    private var addPlacemarkButton: ImageButton? = null
    private var toolsButton : ImageButton? = null
    private var coordButton : Button? = null
    private var runningServicesBar : TextView? = null

    /**
     * Last sheet state passed to updateCurrentState. It starts as collapsed, and
     * onAttachedToParent compares the restored state against it to decide whether the sheet must
     * move.
     */
    private var sheetState : Int = BottomSheetBehavior.STATE_COLLAPSED

    /**
     * Each fragment is created once per panel, and the same instance is put back into the
     * container every time its tab or state is chosen.
     */
    val trackingFragment : TrackingFragment = TrackingFragment()
    private val navigationFragment : NavigationFragment = NavigationFragment()
    private val startNavigationFragment : StartNavigationFragment = StartNavigationFragment()
    private val gpsFragment : GPSFragment = GPSFragment()
    /**
     * Fragment most recently committed into fragment_container, null until the first one is shown.
     * The show methods compare against it to skip a redundant transaction, and updatePeekHeight
     * and the forwarding methods act on it.
     */
    private var currentFragment : BottomPanelFragment? = null

    constructor(context: Context) : super(context) { initLayout() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { initLayout() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initLayout() }

    /**
     * Null when the view's context is not a ViewMapActivity; callers then skip their work.
     */
    private fun getActivity() : ViewMapActivity? {
        return context as? ViewMapActivity
    }

    private fun initLayout(){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_map_bottom_panel_layout, this)

        // Registers this view as a lifecycle observer so onParentActivityResume and
        // onParentActivityPause follow the host. If the context is not a LifecycleOwner, the
        // broadcast receiver is never registered.
        val owner = context as? LifecycleOwner
        owner?.lifecycle?.addObserver(this)

        // Read on every inflation, so creating a new panel resets the shared flag to the stored
        // preference.
        calibrationMessageShown = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("display_calibration_message", true)
    }

    /**
     * Needs bottomSheet, which onFinishInflate sets, and a parent CoordinatorLayout whose params
     * hold a BottomSheetBehavior, because BottomSheetBehavior.from throws otherwise.
     */
    fun onAttachedToParent(){
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // The callback sends settled states to updateCurrentState and live drag offsets to
        // animateDrag.
        behavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                updateCurrentState(newState)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if(this@BottomPanel.bottomSheet != null){
                    animateDrag(slideOffset)
                }
            }
        })

        //get the views from the view map activity
        handleFlatImage = getActivity()?.findViewById(R.id.handleFlatImage)
        // These views are looked up in the whole activity hierarchy; runningServicesBar here
        // replaces the reference found in onFinishInflate.
        handleDownImage = getActivity()?.findViewById(R.id.handleDownImage)
        mapToolBar = getActivity()?.findViewById(R.id.map_viewer_toolBar)
        runningServicesBar = getActivity()?.findViewById(R.id.runningServicesBar)

        //send the fragments a reference to this class that manages them
        trackingFragment.setBottomPanel(this)
        // startNavigationFragment gets no panel reference here.
        navigationFragment.setBottomPanel(this)
        gpsFragment.setBottomPanel(this)

        val activity = getActivity()
        if(activity != null){
            // Restores the saved tab and sheet state only when the map is both active and
            // referenced. Example: the saved state is expanded while sheetState is still
            // collapsed, so updateCurrentState(expanded) runs and toggleExpandCollapse moves the
            // behavior from collapsed to expanded.
            if(activity.isMapActive() && activity.isMapReferenced()){
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val selectedTab = prefs.getInt("MAP_VIEW_BOTTOM_PANEL", GPS_TAB_INDEX)
                val currentState = prefs.getInt("MAP_VIEW_BOTTOM_PANEL_STATE", BottomSheetBehavior.STATE_COLLAPSED)
                selectTab(selectedTab)
                if(currentState != sheetState){
                    updateCurrentState(currentState)
                    toggleExpandCollapse()
                }
            }else{
                //start GPS mode by default
                selectTab(GPS_TAB_INDEX)
                // Runs only if something already moved sheetState away from its initial collapsed
                // value through updateCurrentState.
                if(BottomSheetBehavior.STATE_COLLAPSED != sheetState){
                    updateCurrentState(BottomSheetBehavior.STATE_COLLAPSED)
                    toggleExpandCollapse()
                }
                // forceUpdate skips the enabled and already-shown checks, so the GPS fragment is
                // committed even if the tab selection above already installed it.
                showGpsFragment(true)
            }
        }

        // Runs whether or not the activity was found, so peek height and visibility follow
        // whichever fragment is now current.
        updatePeekHeight()
        updateVisibility()
    }

    /**
     * Every touch is consumed so it never reaches views below the panel; both the press and the
     * release call performClick.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        //click only on up or down, consume everything
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> performClick()
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Single path for sheet state changes: the fragment, visibility and peek height are updated in
     * that order. On expansion while the shared flag is true, it shows the calibration dialog if
     * orientation can be detected and the no-compass warning otherwise, then clears the flag. A
     * missing or finishing activity leaves the flag set for a later expansion.
     */
    fun updateCurrentState(newState : Int){
        sheetState = newState
        currentFragment?.setCurrentState(sheetState)
        updateVisibility()
        updatePeekHeight()

        if(newState == BottomSheetBehavior.STATE_EXPANDED && calibrationMessageShown){
            val activity = getActivity()
            if(activity != null && !activity.isFinishing){
                if(BottomPanelFragment.canDetectOrientation){
                    activity.showCalibrationDialog()
                }else{
                    activity.showNoCompassWarning()
                }
                calibrationMessageShown = false
            }
        }
    }

    /**
     * Runs after the panel layout is inflated into this view, so lookups of child views work here,
     * but activity-level views are not fetched yet.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        tabLayout = findViewById(R.id.tabLayout)
        gpsViewModeButton = findViewById(R.id.gpsViewModeButton)
        addPlacemarkButton = findViewById(R.id.addPlacemarkButton)
        toolsButton = findViewById(R.id.toolsButton)
        coordButton = findViewById(R.id.coordButton)

        tabLayout?.addOnTabSelectedListener(this)
        // Selecting the navigation tab right after adding the listener calls onTabSelected if that
        // tab was not already selected; onAttachedToParent may select another tab later.
        tabLayout?.getTabAt(NAVIGATION_TAB_INDEX)?.select()

        bottomSheetHandle = findViewById(R.id.bottomSheetHandle)
        runningServicesBar = findViewById(R.id.runningServicesBar)

        //toggle the sheet when the handle is clicked
        bottomSheetHandle?.setOnClickListener{
            toggleExpandCollapse()
        }

        // sheetState is still collapsed and the activity-level views are still null here, so only
        // views inside the panel change.
        updateVisibility()

        bottomSheet = findViewById(R.id.bottom_sheet)
    }

    /**
     * An out-of-range index finds no tab and does nothing. Selecting a tab that is already
     * selected goes to the empty onTabReselected, so no fragment is swapped.
     */
    fun selectTab(index : Int){
        tabLayout?.getTabAt(index)?.select()
    }

    /**
     * Tabs are matched by their displayed title against localized strings, so a title that equals
     * none of them changes nothing.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        val tabTitle = tab?.text
        when(tabTitle){
            context.getString(R.string.gps) -> {
                showGpsFragment(false)
            }
            context.getString(R.string.tracking) -> {
                // A disabled panel keeps its current fragment, and choosing tracking while it is
                // already shown does nothing.
                if(!isEnabled || currentFragment is TrackingFragment) return
                // Plain cast: it throws if the context is not an AppCompatActivity.
                val manager = (context as AppCompatActivity).supportFragmentManager
                val transaction = manager.beginTransaction()
                // The fragment gets the sheet state before it is attached, so its first layout
                // matches the sheet.
                trackingFragment.setCurrentState(sheetState)

                currentFragment = trackingFragment

                //replace the current fragment with the tracking one
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)

                transaction.replace(R.id.fragment_container, trackingFragment)
                transaction.commit()

                updatePeekHeight()
            }
            context.getString(R.string.navigation) -> {
                selectNavigationFragment()
            }
        }
    }

    /**
     * Chooses between the two navigation fragments from the service state at the moment of
     * selection; the broadcasts switch them afterwards.
     */
    private fun selectNavigationFragment(){
        if(NavigationService.isRunning()){
            showNavigationFragment()
        }else{
            showStartNavigationFragment()
        }
    }

    /**
     * Returns unchanged when navigation is not running, the panel is disabled or this fragment is
     * already shown. showStartNavigationFragment has the opposite running check, so for a given
     * service state only one of the two can commit.
     */
    internal fun showNavigationFragment(){
        val activity = getActivity() ?: return
        val manager = activity.supportFragmentManager ?: return

        if(!NavigationService.isRunning() || !isEnabled || currentFragment is NavigationFragment) return

        val transaction = manager.beginTransaction()

        //replace the current fragment with the navigation one
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)

        navigationFragment.setCurrentState(sheetState)
        currentFragment = navigationFragment
        transaction.replace(R.id.fragment_container, navigationFragment)
        transaction.commit()

        updatePeekHeight()
    }

    internal fun showStartNavigationFragment(){
        val activity = getActivity() ?: return
        val manager = activity.supportFragmentManager ?: return

        if(NavigationService.isRunning() || !isEnabled || currentFragment is StartNavigationFragment) return

        val transaction = manager.beginTransaction()

        //replace the current fragment with the start navigation one
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)

        startNavigationFragment.setCurrentState(sheetState)
        currentFragment = startNavigationFragment
        transaction.replace(R.id.fragment_container, startNavigationFragment)
        transaction.commit()

        updatePeekHeight()
    }

    /**
     * With forceUpdate false, a disabled panel or an already shown GPS fragment returns early;
     * with true, both checks are skipped.
     */
    private fun showGpsFragment(forceUpdate : Boolean){
        if(!forceUpdate && (!isEnabled || currentFragment is GPSFragment)) return

        val mainActivity = context as AppCompatActivity
        val manager = mainActivity.supportFragmentManager
        val transaction = manager.beginTransaction()
        gpsFragment.setCurrentState(sheetState)
        currentFragment = gpsFragment
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)

        transaction.replace(R.id.fragment_container, gpsFragment)
        transaction.commit()

        updatePeekHeight()
    }

    fun updateBearing(bearing : Float){
        compassView?.updateBearing(bearing)
    }

    /**
     * If [slideOffset] is between -1 and 0, then it is sliding between collapsed and hidden
     * If [slideOffset] is between 0 and 1, then it is sliding between expanded and collapsed.
     */
    fun animateDrag(slideOffset : Float){
        // The current fragment animates first. When it has a small peek height, offsets from 0
        // upward keep the flat handle hidden and the down handle opaque, and the handles fade only
        // below 0. Without a peek height they cross-fade over the whole range: offset 0.25 gives
        // the flat handle 0.75 and the down handle 0.25.
        currentFragment?.onAnimateDrag(slideOffset)

        val peekHeight = currentFragment?.getSmallPeekHeight(context) ?: 0f
        if(peekHeight > 0){
            if(slideOffset < 0f){
                handleFlatImage?.alpha = 1f - slideOffset
                handleDownImage?.alpha = slideOffset
            }else{
                handleFlatImage?.alpha = 0f
                handleDownImage?.alpha = 1f
            }
        }else{
            handleFlatImage?.alpha = 1f - slideOffset
            handleDownImage?.alpha = slideOffset
        }
        // The toolbar and service bar fade out as the sheet rises while the tabs fade in. At
        // offset 0.5 each has alpha 0.5; at 1 the toolbar is transparent and the tabs are opaque.
        mapToolBar?.alpha = (1f - slideOffset)
        tabLayout?.alpha = slideOffset

        runningServicesBar?.alpha = 1f - slideOffset
    }

    /**
     * Registered only between resume and pause. It ignores intents when the activity is missing or
     * finishing.
     */
    private val broadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            val activity = getActivity() ?: return
            if(activity.isFinishing) return
            if(intent == null) return

            when(intent.action){
                "com.Allabex.Navigation.NAVIGATION_STARTED_BROADCAST" -> {
                    // Switches to the live navigation fragment only when the start fragment is on
                    // screen, so a user on the GPS or tracking tab stays there.
                    if(currentFragment is StartNavigationFragment){
                        showNavigationFragment()
                    }
                    updateRunningServiceBar()
                }
                "com.Allabex.Navigation.NAVIGATION_ENDED_BROADCAST" -> {
                    if(currentFragment is NavigationFragment){
                        showStartNavigationFragment()
                    }

                    //clear the bearing and navigation data
                    trackingFragment.updateBearing(null)
                    gpsFragment.updateBearing(null)
                    // Null bearings and zeroed distances clear what the fragments show about the
                    // finished route.
                    navigationFragment.updateNavigationData(null, 0.0, 0.0, null, null, 0.0, null)
                    updateRunningServiceBar()
                }
                "com.Allabex.Navigation.MULTIPLE_FEATURES_UPDATED" -> {
                    // A missing numeric extra defaults to 0.0 and cannot be told apart from a real
                    // zero; the time and ETA below check hasExtra, so their absence becomes null.
                    val distanceToNext = intent.getDoubleExtra("com.Allabex.Navigation.NAVIGATION_DIST_TO_TARGET_METERS", 0.0)
                    val bearing = intent.getDoubleExtra("com.Allabex.Navigation.NAVIGATION_BEARING_TO_TARGET", 0.0)
                    val speedMps = intent.getDoubleExtra("com.Allabex.Navigation.NAVIGATION_SPEED_MPS", 0.0)
                    val course = intent.getDoubleExtra("com.Allabex.Navigation.NAVIGATION_COURSE", 0.0)
                    // The location comes from NavigationService's stored value, not from the
                    // intent.
                    val myLocation = NavigationService.lastLocation

                    val timeToNext : Long? = if(intent.hasExtra("com.Allabex.Navigation.NAVIGATION_TIME_TO_NEXT")) intent.getLongExtra("com.Allabex.Navigation.NAVIGATION_TIME_TO_NEXT", 0) else null
                    val eta : Date? = if(intent.hasExtra("com.Allabex.Navigation.NAVIGATION_ETA")) intent.extras?.get("com.Allabex.Navigation.NAVIGATION_ETA") as Date else null

                    // The bearing arrives as a double and is narrowed to Float for each fragment;
                    // the navigation fragment also gets distance, speed, time, ETA, course and
                    // location.
                    trackingFragment.updateBearing(bearing.toFloat())
                    gpsFragment.updateBearing(bearing.toFloat())
                    navigationFragment.updateNavigationData(bearing.toFloat(), distanceToNext, speedMps, timeToNext, eta, course, myLocation)
                }
            }
        }
    }

    /**
     * Paired with the unregister in onParentActivityPause, so broadcasts sent while paused are
     * missed, and the tab refresh below catches up.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onParentActivityResume(){
        if(context != null){
            val filter = IntentFilter()
            filter.addAction("com.Allabex.Navigation.NAVIGATION_ENDED_BROADCAST")
            filter.addAction("com.Allabex.Navigation.NAVIGATION_STARTED_BROADCAST")
            filter.addAction("com.Allabex.Navigation.MULTIPLE_FEATURES_UPDATED")
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter)
        }

        // The navigation service may have started or stopped while paused, so the navigation tab
        // chooses its fragment again; the tracking tab refreshes its own data.
        when(tabLayout?.selectedTabPosition){
            NAVIGATION_TAB_INDEX -> {
                selectNavigationFragment()
            }
            TRACKING_TAB_INDEX -> {
                trackingFragment.updateTrackingFragment()
            }
        }

        updatePeekHeight()
        updateRunningServiceBar()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onParentActivityPause(){
        if(context != null){
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver)
        }

    }

    /**
     * Expanded hides the map toolbar and the flat handle and shows the service bar directly.
     * Collapsed and every other state show all of them and let updateRunningServiceBar decide
     * about the bar.
     */
    private fun updateVisibility(){
        when(sheetState){
            BottomSheetBehavior.STATE_EXPANDED -> {
                tabLayout?.visibility = View.VISIBLE
                mapToolBar?.visibility = View.INVISIBLE
                handleFlatImage?.visibility = View.INVISIBLE
                handleDownImage?.visibility = View.VISIBLE
                runningServicesBar?.visibility = View.VISIBLE
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                tabLayout?.visibility = View.VISIBLE
                mapToolBar?.visibility = View.VISIBLE
                handleFlatImage?.visibility = View.VISIBLE
                handleDownImage?.visibility = View.VISIBLE
                updateRunningServiceBar()
            }
            else -> {
                tabLayout?.visibility = View.VISIBLE
                mapToolBar?.visibility = View.VISIBLE
                handleFlatImage?.visibility = View.VISIBLE
                handleDownImage?.visibility = View.VISIBLE
                updateRunningServiceBar()
            }
        }
    }

    //gets values from the navigation service or tracking service and formats the correct string
    fun updateRunningServiceBar(){
        // Builds the label from the TrackService and NavigationService flags. With both running it
        // joins the tracking and navigating strings with a comma and space; with one it uses that
        // one's string; with neither it stays null. The bar is hidden when there is no label or
        // the sheet is expanded.
        val activity = getActivity() ?: return

        val tracking = TrackService.isStarted
        val navigating = NavigationService.isRunning()
        var toDisplay : String? = null
        if(navigating && tracking){
            toDisplay = activity.getString(R.string.tracking) +", "+activity.getString(R.string.navigating)
        }else if(navigating){
            toDisplay = activity.getString(R.string.navigating)
        }else if(tracking){
            toDisplay = activity.getString(R.string.tracking)
        }

        if(toDisplay == null || sheetState == BottomSheetBehavior.STATE_EXPANDED){
            runningServicesBar?.visibility = View.INVISIBLE
        }else{
            runningServicesBar?.text = toDisplay
            runningServicesBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Navigation and tracking fragments keep a visible strip while collapsed. The GPS fragment,
     * the start navigation fragment or no fragment use the minimized height of 0, so the collapsed
     * sheet shows nothing.
     */
    fun updatePeekHeight(){
        when(currentFragment){
            is NavigationFragment, is TrackingFragment -> {
                setPeekHeight(getSmallPeekHeight())
            }
            else -> {
                setPeekHeight(getMinimizedPeekHeight())
            }
        }
    }

    /**
     * Skipped until onFinishInflate sets bottomSheet. The float is truncated, so 143.7 becomes 143
     * pixels.
     */
    private fun setPeekHeight(height : Float){
        if(bottomSheet != null){
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.peekHeight = height.toInt()
        }

    }

    /**
     * The current fragment's small peek height plus the height of the running service bar
     */
    private fun getSmallPeekHeight() : Float{
        // Example: a fragment peek of 120 px plus a bar dimension of 24 px gives 144 px; with no
        // current fragment only the bar height remains.
        val peekHeight = currentFragment?.getSmallPeekHeight(context) ?: 0f
        return (peekHeight + resources.getDimension(R.dimen.bottom_panel_running_service_height))
    }

    private fun getMinimizedPeekHeight(): Float{
        return 0f
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    /**
     * Repeated calls with the same value return early. The cast requires CoordinatorLayout params.
     * Enabling installs a new BottomSheetBehavior instance and disabling installs a
     * DisabledBottomSheetBehaviour. The show methods also read isEnabled and do not swap fragments
     * while the panel is disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        if(enabled == this.isEnabled) return
        super.setEnabled(enabled)
        bottomSheetHandle?.isEnabled = enabled
        val params = layoutParams as CoordinatorLayout.LayoutParams
        if(enabled){
            params.setBehavior(BottomSheetBehavior<BottomPanel>()) //put the default bottom sheet behavior in it
            updatePeekHeight()
        }else{
            params.setBehavior(DisabledBottomSheetBehaviour<BottomPanel>()) //replace the behavior with the disabled one
            updatePeekHeight()
        }

    }

    /**
     * A positive velocity counts as an upward swipe. Expanded collapses only on a downward swipe.
     * Collapsed expands on an upward swipe and hides on a downward one. Hidden returns to
     * collapsed on an upward swipe. Dragging and settling states are left alone.
     */
    fun onHandleSwiped(swipeXVelocity: Float){
        val isSwipeUp = swipeXVelocity > 0
        val behavior = BottomSheetBehavior.from(this)
        if(behavior != null){
            when(behavior.state){
                BottomSheetBehavior.STATE_EXPANDED -> {
                    if(!isSwipeUp){
                        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }

                BottomSheetBehavior.STATE_COLLAPSED -> {
                    if(isSwipeUp){
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }else{ //hide
                        behavior.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }

                BottomSheetBehavior.STATE_HIDDEN -> {
                    if(isSwipeUp){
                        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
            }
        }
    }

    /**
     * Only an expanded sheet collapses; a collapsed, hidden or in-between sheet expands. The
     * behavior's callback then reports the new state to updateCurrentState.
     */
    fun toggleExpandCollapse(){
        val behavior = BottomSheetBehavior.from(this)
        if(behavior != null){
            when(behavior.state){
                BottomSheetBehavior.STATE_EXPANDED -> {
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }

                BottomSheetBehavior.STATE_COLLAPSED -> {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
                else -> {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    /**
     * Example: a 411 dp wide screen in portrait gets the portrait layout, while the same screen in
     * landscape, or a 600 dp screen in portrait, gets the wide layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        //if wider than TABLET_SIZE or in landscape use wide fragments
        val activity = getActivity() ?: return
        val resources = activity.resources ?: return
        val orientation = resources.configuration.orientation
        if(GuiUtils.pixelsToDp(resources.displayMetrics.widthPixels, context) <= TABLET_SIZE && orientation != Configuration.ORIENTATION_LANDSCAPE){
            currentFragment?.transitionToPortrait()
        }else{
            currentFragment?.transitionToWide()
        }

        updatePeekHeight()
    }

    /**
     * Compass readings reach only the fragment on screen.
     */
    fun onCompassSensorChanged(azimuth: Float){
        currentFragment?.onCompassSensorChanged(azimuth)
    }

    fun canDetectOrientation(canDetect: Boolean){
        currentFragment?.canDetectOrientation(canDetect)
    }

    /**
     * Locations reach the tracking, navigation and GPS fragments whether they are on screen or
     * not; the start navigation fragment gets none.
     */
    fun onMapLocationUpdated(location : Location){
        trackingFragment.onMapLocationUpdated(location)
        navigationFragment.onMapLocationUpdated(location)
        gpsFragment.onMapLocationUpdated(location)
    }

    /**
     * Stores the tab index and sheet state under the keys onAttachedToParent reads back, and only
     * when the map is active. With no tab layout, the GPS index is stored.
     */
    fun saveState(){
        val activity = getActivity() ?: return
        if(activity.isMapActive()){
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putInt("MAP_VIEW_BOTTOM_PANEL", tabLayout?.selectedTabPosition ?: GPS_TAB_INDEX).apply()
            prefs.edit().putInt("MAP_VIEW_BOTTOM_PANEL_STATE", sheetState).apply()

        }
    }
}
