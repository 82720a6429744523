package com.Allabex.Tools.PlacemarkAveraging

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.transition.Scene
import android.support.transition.TransitionManager
import android.support.v4.app.Fragment
import android.text.InputType
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.Allabex.Api.Features.Generated.Vertex
import com.Allabex.Features.EditFeatureUI.EditFeatureActivity
import com.Allabex.GPS.LocationUpdater
import com.Allabex.ImportExport.ImportExportConverter
import com.Allabex.Location.MapGeometry
import com.Allabex.MapView.ViewMapActivity
import com.Allabex.Model.Attribute
import com.Allabex.Model.AttributeValue
import com.Allabex.Model.DatabaseHelper
import com.Allabex.Model.GeometryFeature
import com.Allabex.Model.MapLayer
import com.Allabex.Model.Placemark
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.R
import com.Allabex.Tools.PlacemarkAveraging.Generated.PlacemarkAveraging
import com.Allabex.Tools.PlacemarkAveraging.Generated.PlacemarkAveragingQuality
import com.Allabex.Tools.PlacemarkAveraging.Generated.PlacemarkAveragingState
import com.Allabex.Tools.Tool
import com.Allabex.Tracking.Generated.TrackSatellite
import com.Allabex.Utilities.RateUsUtils
import com.Allabex.Utilities.TimePickerDialog
import com.Allabex.Utilities.UnitsUtils
import com.android.gallery3d.ui.GLView

import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Map tool that records repeated location fixes, averages them and saves the result as a
 * placemark; it runs as a fragment added over the map and ends when its toolbar action mode is
 * destroyed.
 */
class PlacemarkAveragingTool : Fragment(), Tool {

    /**
     * Inner so it can read and change the fragment's recording type and menu state; its destroy
     * callback is what tears the whole tool down.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {

            if (item != null) {
                if (item.itemId == R.id.timer) {
                    showTimePickerDialog(item)

                } else if (item.itemId == R.id.manual) {
                    setSettingMenuCheckBoxes(item)
                    recordingType = ERecordingType.Manual
                    setPreferencesForManual()
                    updateUiForRecordingType()

                } else if (item.itemId == R.id.numberFixes)
                    showNumFixesPickerDialog(item)

                else if (item.itemId == R.id.recordingInformation)
                    showRecordingInfoDialog()
            }

            // Every click is reported as consumed, including ids not handled here.
            return true
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            if (mode != null && menu != null) {
                mode.menuInflater.inflate(R.menu.placemark_averaging_settings, menu)
                return true
            }

            // Returning false cancels the action mode, so the tool gets no settings menu.
            return false
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            if (menu != null) {
                checkCurrentRecordingType(menu)
            }

            // The check box is set on the menu item even though false is returned.
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            cleanupActionMode()
        }

        /**
         * Checks the currently selected recording type in the action bar menu item by setting
         * the checkbox for the corresponding menu item to true.
         *
         * @param menu The menu being inflated.
         */
        private fun checkCurrentRecordingType(menu: Menu) {
            when (recordingType) {
                ERecordingType.Timer -> menu.findItem(R.id.timer)?.let { setSettingMenuCheckBoxes(it) }
                ERecordingType.Manual -> menu.findItem(R.id.manual)?.let { setSettingMenuCheckBoxes(it) }
                ERecordingType.NumberFixes -> menu.findItem(R.id.numberFixes)?.let { setSettingMenuCheckBoxes(it) }
            }
        }
    }

    /**
     * Setting menu default check box. Used for remembering item checked last and unchecked it.
     */
    private var settingMenuItem: MenuItem? = null

    /**
     * Latest averaged location from averaging tool.
     */
    private lateinit var avgLocation: Location

    /**
     * Location updater to update device location.
     */
    private lateinit var locationUpdater: LocationUpdater

    /**
     * Toolbar action mode for the tool.
     */
    private var actionMode: ActionMode? = null

    /**
     * Scene for placemark averaging tool when viewed in landscape mode.
     */
    private lateinit var landscapeScene: Scene

    /**
     * Scene for placemark averaging tool when viewed in portrait mode.
     */
    private lateinit var portraitScene: Scene

    /**
     * The linear layout that displays the satellites' signal strengths.
     */
    private lateinit var chartView: LinearLayout

    /**
     * The timer displays remaining time left when the count down starts.
     */
    private lateinit var countDownTimerView: TextView

    /**
     * The duration chronometer displays time that has passed since the recording starts.
     */
    private lateinit var durationChronometer: Chronometer

    /**
     * The text view that displays the duration header either as "Duration" or "Time Remaining".
     */
    private lateinit var durationHeader : TextView

    /**
     * The message displayed when there are no satellites in range.
     */
    private lateinit var noSatellitesTextView: TextView

    /**
     * The bottom panel displaying information about count down timer, number of fixes and start/reset buttons.
     */
    private lateinit var bottomInformationPanel : ConstraintLayout

    /**
     * The main button for starting recording and updating once pressed.
     */
    private lateinit var startRecordingFixesButton: ImageButton

    /**
     * The button to reset the recording fixes.
     */
    private lateinit var resetFixesButton: ImageButton

    /**
     * The compass button on the map view.
     */
    private lateinit var compassButton: ImageButton

    /**
     * User interface progress bar showing percent complete
     */
    private lateinit var progressBar: ProgressBar

    /**
     * Text view showing current number of fixes included in the average location
     */
    private lateinit var fixesInAverageView: TextView

    /**
     * Horizontal scroll view for the satellite strength icon.
     */
    private lateinit var signalStrengthScrollView : HorizontalScrollView

    /**
     * The alert dialog for showing the information at the end of recording fixes.
     */
    private var infoDialog : AlertDialog? = null

    /**
     * The count down timer for the timer recording type.
     */
    private lateinit var countDownTimer: CountDownTimer

    /**
     * The chronometer base recorded when the chronometer was started.
     */
    private var chronometerBase : Long = 0

    /**
     * The scaling factor for satellites' signal strengths.
     */
    private var chartScale = 0

    /**
     * Boolean flag denoting whether or not we are recording location fixes.
     */
    private var recording = false

    /**
     * PlacemarkAveraging object for averaging locations.
     */
    private val placemarkAveraging = PlacemarkAveraging.create()
    /**
     * Zero progress, INCOMPLETE quality, zero error, a vertex at 0,0 and zero fixes; used before
     * the first point and after every reset.
     */
    private val emptyState = PlacemarkAveragingState(0F,
            PlacemarkAveragingQuality.INCOMPLETE, 0.0,
            Vertex(0.0, 0.0, 0F, false), 0)

    /**
     * Current recording state.
     */
    private var state = emptyState

    /**
     * List of location views to display on the map.
     */
    private val locationViews = ArrayList<GLView>()

    /**
     * The number of countdown minutes.
     */
    private var countDownMinutes: Long = 1

    /**
     * The number of countdown seconds.
     */
    private var countDownSeconds: Long = 0

    /**
     * The remaining count down milliseconds.
     */
    private var countDownRemaining = 0.toLong()

    /**
     * The total count down milliseconds.
     */
    private var countDownTotal = 0.toLong()

    /**
     * List of satellites with signal to update the constellation view.
     */
    private var satellites = ArrayList<TrackSatellite>()

    /**
     * The type of recording being used.
     */
    private var recordingType = ERecordingType.Manual

    /**
     * The number of fixes to average for the NumberFixes recording type.
     */
    private var numFixesTarget = MIN_NUM_FIXES_IN_PM_AVERAGE

    /**
     * Constant names are written to shared preferences with toString() and read back with
     * valueOf(), so renaming one breaks reading stored values.
     */
    private enum class ERecordingType { Manual, Timer, NumberFixes }

    /**
     * Shows a dialog containing information about the recording.
     */
    fun showRecordingInfoDialog() {
        context?.let {
            val builder = AlertDialog.Builder(it)

            val cutoffInfo = if (UnitsUtils.useImperialUnits()) {
                String.format(getString(R.string.value_and_units), formatCutoffError(), getString(R.string.ft))
            }
            else {
                String.format(getString(R.string.value_and_units), formatCutoffError(), getString(R.string.m))
            }

            val error = formatStandardErrorWithUnits()
            val count = state.numberOfFixesInAverage

            val message = String.format(getString(R.string.placemark_averaging_info_dialog), cutoffInfo, error, count)

            builder.setMessage(message)
            // Clears the reference so a later dismiss in stopRecordingAndCreatePlacemark does not
            // act on a closed dialog.
            builder.setPositiveButton(R.string.ok) { dialog, _ ->
                infoDialog = null
                dialog.dismiss()
            }

            infoDialog = builder.create()

            infoDialog?.show()
        }
    }

    /**
     * Sets the visibility of Recording Information menu item.
     * @param menu the Menu to find the menu item.
     * @param value to set menu item visibility.
     */
    private fun setRecordingInfoItemVisible(menu: Menu, value: Boolean){
        val recordingInfoMenuItem = menu.findItem(R.id.recordingInformation)
        recordingInfoMenuItem.isVisible = value
    }

    /**
     * Sets the check boxes for all the menu items.
     *
     * @param item The menu item.
     */
    fun setSettingMenuCheckBoxes(item: MenuItem) {
        // Gives radio-like behaviour: the previously checked item is unchecked before the new one
        // is remembered and checked.
        settingMenuItem?.isChecked = false
        settingMenuItem = item
        item.isChecked = true
    }

    /**
     * Creates and starts the count down timer for minutes and seconds specified.
     */
    private fun startCountDown() {
        // For example, 2 minutes and 30 seconds gives 120000 + 30000 = 150000 ms.
        countDownTotal = TimeUnit.MINUTES.toMillis(countDownMinutes) + TimeUnit.SECONDS.toMillis(countDownSeconds)

        // Ticks once per second; when it finishes, the placemark is created without the user
        // pressing stop.
        countDownTimer = object : CountDownTimer(countDownTotal, ONE_SECOND_MS) {
            override fun onFinish() {
                // Set to zero before stopping so elapsedTime() reports the full configured length.
                countDownRemaining = 0
                stopRecordingAndCreatePlacemark()
            }

            override fun onTick(millisUntilFinished: Long) {
                countDownRemaining = millisUntilFinished
                setCountDownText(countDownRemaining)
            }
        }.start()
    }

    /**
     * Update the text views and show/hide proper ui for the specified recording type.
     */
    private fun updateUiForRecordingType() {
        when(recordingType) {
            ERecordingType.Timer -> {
                durationHeader.text = getString(R.string.time_remaining)
                durationChronometer.visibility = View.INVISIBLE
                countDownTimerView.visibility = View.VISIBLE
                showCountDownTime(countDownMinutes, countDownSeconds)
            }

            ERecordingType.NumberFixes -> {
                durationHeader.text = getString(R.string.num_fixes_remaining)
                durationChronometer.visibility = View.INVISIBLE
                countDownTimerView.visibility = View.VISIBLE
                updateRemainingFixesText()
            }
            ERecordingType.Manual -> {
                durationHeader.text = getString(R.string.duration_label)
                durationChronometer.visibility = View.VISIBLE
                countDownTimerView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Start the chronometer.
     */
    private fun startChronometer() {
        durationChronometer.base = SystemClock.elapsedRealtime()
        chronometerBase = durationChronometer.base
        durationChronometer.start()
    }

    /**
     * Updates the text view displaying remaining fixes.
     */
    private fun updateRemainingFixesText() {
        countDownTimerView.text = remainingFixes().toString()
    }

    /**
     * Returns the number of remaining fixes.
     */
    private fun remainingFixes() = numFixesTarget - state.numberOfFixesInAverage

    /**
     * Shows the remaining count down milliseconds in the layout.
     *
     * @param minutes Minute component of the formatted time.
     * @param seconds Second component of the formatted time.
     */
    private fun showCountDownTime(minutes: Long, seconds: Long) {
        countDownTimerView.text = formatMinutesSeconds(minutes, seconds)
    }

    /**
     * Add an attribute value for the specified placemark.
     * @param value the attribute value.
     * @param attributeName the attribute's name.
     * @param placemark the placemark to add the attribute value.
     * @param folder the folder which has the placemark.
     */
    private fun addAttributeValue(value: String, attributeName: String,
                         placemark: Placemark?, folder: PlacemarkFolder) {
        val attributes = Attribute.getAttributeByNameForFolder(attributeName, folder)
        // A value is stored only when exactly one attribute has this name; no match or several
        // matches store nothing.
        if (attributes != null && attributes.size == 1) {
            val geoFeatureAttribute = attributes[0]
            if (geoFeatureAttribute != null) {
                DatabaseHelper.create(AttributeValue(value, geoFeatureAttribute,
                        placemark as GeometryFeature))
            }
        }
    }

    /**
     * Formats the elapsed time between the recording start and end.
     *
     * @param milliseconds the milliseconds to format as minutes and seconds.
     * @return a string containing the time formatted as M:SS.
     */
    private fun formatDuration(milliseconds: Long) : String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds)
        // For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - minutes * NUM_SECONDS_IN_MIN

        return formatMinutesSeconds(minutes, seconds)
    }

    /**
     * Takes minutes and seconds and joins them together in format M:SS.
     *
     * @param minutes Minute component of the formatted time.
     * @param seconds Second component of the formatted time.
     * @return a string containing the time formatted as M:SS.
     */
    private fun formatMinutesSeconds(minutes: Long, seconds: Long) : String {
        // Seconds are padded to two digits but minutes are not, so 65 minutes shows as "65:00".
        return "$minutes:${seconds.toString().padStart(2, '0')}"
    }

    /**
     * Calculates the elapsed time of recording depending on the recording type.
     *
     * @return the elapsed time in milliseconds.
     */
    private fun elapsedTime(): Long {
        return when (recordingType) {
            // Zero remaining means the timer finished (onFinish sets it) or never ticked, so the
            // full configured length is used; otherwise total minus remaining, e.g. 150000 - 45000
            // = 105000 ms.
            ERecordingType.Timer -> if (countDownRemaining == 0.toLong()) TimeUnit.MINUTES.toMillis(countDownMinutes) +
            TimeUnit.SECONDS.toMillis(countDownSeconds) else countDownTotal - countDownRemaining

            // Measured from the chronometer base set by startChronometer().
            ERecordingType.Manual, ERecordingType.NumberFixes -> SystemClock.elapsedRealtime() - durationChronometer.base
        }
    }

    /**
     * Returns the current recording quality text to be displayed in the bottom bar.
     */
    private fun qualityText(): String {
        // STABLE and UNSTABLE include the formatted standard error; INCOMPLETE asks for more
        // fixes.
        return if (state.quality == PlacemarkAveragingQuality.UNSTABLE) {
            String.format(getString(R.string.unstable), formatStandardErrorWithUnits()).uppercase(java.util.Locale.getDefault())
        } else if (state.quality == PlacemarkAveragingQuality.INCOMPLETE) {
            getString(R.string.more_fixes_needed).uppercase(java.util.Locale.getDefault())
        } else if (state.quality == PlacemarkAveragingQuality.STABLE) {
            String.format(getString(R.string.stable), formatStandardErrorWithUnits()).uppercase(java.util.Locale.getDefault())
        } else {
            getString(R.string.more_fixes_needed)
        }
    }

    /**
     * Return the cutoff error formatted as a string.
     *
     * If the user is currently using imperial units than the cutoff error will be converted from
     * meters to feet. Otherwise the cutoff error will remain metric without being converted.
     */
    private fun formatCutoffError(): String {
        return if (UnitsUtils.useImperialUnits()) {
            // Metres to feet.
            DecimalFormat(SINGLE_DECIMAL_FORMAT_PATTERN).format(
                PlacemarkAveraging.stableErrorCutoffInMeters() * UnitsUtils.SCALE_METERS_TO_FEET)
        }
        else {
            DecimalFormat(SINGLE_DECIMAL_FORMAT_PATTERN).format(
                    PlacemarkAveraging.stableErrorCutoffInMeters())
        }
    }

    /**
     * Formats the standard error with units as a string.
     */
    private fun formatStandardErrorWithUnits() : String {
        return if (UnitsUtils.useImperialUnits())
            String.format(getString(R.string.value_and_units), formatStandardError(), getString(R.string.ft))
        else
            String.format(getString(R.string.value_and_units), formatStandardError(), getString(R.string.m))
    }

    /**
     * Returns the current standard error in meters or feet.
     *
     * If the user is currently using imperial units than the standard error will be converted from
     * meters to feet. Otherwise the standard error will remain metric without being converted.
     */
    private fun formatStandardError() : String {
          return if (UnitsUtils.useImperialUnits()) {
              // Metres to feet.
              DecimalFormat(SINGLE_DECIMAL_FORMAT_PATTERN).format(
                  state.standardErrorInMeters * UnitsUtils.SCALE_METERS_TO_FEET)
          } else {
              DecimalFormat(SINGLE_DECIMAL_FORMAT_PATTERN).format(
                  state.standardErrorInMeters)
          }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // With a retained instance the fragment can be attached to a new activity, so any action
        // mode from the previous one is dropped.
        actionMode = null
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        //Keep this fragment's state across rotation instead of recreating it.
        retainInstance = true
        val view = inflater.inflate(R.layout.placemark_averaging_tool_view_root, container,
                false)

        //Set the scene using the scene container root.
        val root = view.findViewById<View>(R.id.placemarkAveragingToolRoot) as ViewGroup

        // Both scenes share the same root; findViewsAndSetButtons switches between them, replacing
        // the views inside it.
        portraitScene = Scene.getSceneForLayout(root,
            R.layout.placemark_averaging_tool_view_portrait, activity as Context)
        landscapeScene = Scene.getSceneForLayout(root,
            R.layout.placemark_averaging_tool_view_landscape, activity as Context)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Location updates run from here until cleanupActionMode stops them, whether or not a
        // recording is in progress.
        locationUpdater = LocationUpdater.create(LocationUpdater.Strategy.ACCURATE_FAST_FIX, locationCallback)
        locationUpdater.startUpdatingLocation()

        val mConfiguration = resources.configuration
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewsAndSetButtons(landscapeScene)
        } else {
            findViewsAndSetButtons(portraitScene)
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        countDownMinutes = sharedPref.getLong(PLACEMARK_AVERAGING_PREFERENCE_COUNT_DOWN_MINUTES_KEY, 1)
        countDownSeconds = sharedPref.getLong(PLACEMARK_AVERAGING_PREFERENCE_COUNT_DOWN_SECONDS_KEY, 0)
        // A stored length of 0:00 is replaced by one minute so the timer has a nonzero duration.
        if (countDownSeconds == 0.toLong() && countDownMinutes == 0.toLong())
            countDownMinutes = 1
        numFixesTarget = sharedPref.getInt(PLACEMARK_AVERAGING_PREFERENCE_NUM_FEATURES_KEY, MIN_NUM_FIXES_IN_PM_AVERAGE)
        val typeString = sharedPref.getString(PLACEMARK_AVERAGING_PREFERENCE_RECORDING_TYPE,
            ERecordingType.Manual.toString())
        // valueOf throws if the stored text does not match an ERecordingType name exactly.
        recordingType = if (typeString != null) ERecordingType.valueOf(typeString) else ERecordingType.Manual
        updateUiForRecordingType()

        val mapActivity = activity as? ViewMapActivity
        if (mapActivity != null && !mapActivity.isFinishing) {
            // Screen stays on for the life of the tool; cleanupActionMode clears the flag.
            mapActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Destroying this action mode runs cleanupActionMode, which removes the fragment, so
            // finishing it ends the tool.
            actionMode = mapActivity.toolbar.startActionMode(ActionModeCallback())

            mapActivity.showBottomSheet(false)
            mapActivity.displayCrossHair(false)
            mapActivity.mapView.lockMapView(true)
            mapActivity.setCollectionGridVisible(false)
            mapActivity.enableFeatureSelection(false)
            mapActivity.setCompassButton(compassButton)
            mapActivity.currentLocationViewProvidedExternally(true)
            actionMode?.title = getString(R.string.waiting_for_location_fix_)
        }
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        if (configuration != null) {
            // The chart is rebuilt by updateUi in the new scene.
            chartView.removeAllViews()

            val mapActivity = activity as? ViewMapActivity
            if (mapActivity != null) {
                // The activity's own compass is restored before the new scene's views are found.
                mapActivity.setCompassButton(mapActivity.findViewById(R.id.Compass))
            }

            // Entering a scene replaces every view, so all view references are looked up again and
            // the recording UI is rebuilt from the fields.
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewsAndSetButtons(portraitScene)
            } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewsAndSetButtons(landscapeScene)
            }

            if (recording) {
                progressBar.visibility = View.VISIBLE
                switchToStopButton()

                resetFixesButton.backgroundTintList = resources.getColorStateList(
                        R.color.AllabexMapsAccent, context?.theme)
                resetFixesButton.isEnabled = true

                if (recordingType == ERecordingType.Manual || recordingType == ERecordingType.NumberFixes) {
                    // Recovers the elapsed time from the stored base; for example, started at
                    // 10000 and now 70000 gives 60000 ms.
                    val timeSinceRecordingStarted = SystemClock.elapsedRealtime() - chronometerBase

                    // This puts the new chronometer on the original start, so the displayed
                    // duration continues rather than restarting.
                    durationChronometer.base = SystemClock.elapsedRealtime() - timeSinceRecordingStarted
                    durationChronometer.start()
                }

                updateUi()
            }

            // The new scene's countdown text starts empty, so it is filled again for these types.
            if (recordingType == ERecordingType.Timer || recordingType == ERecordingType.NumberFixes) {
                updateUiForRecordingType()
            }
        }
    }

    override fun onDetach() {
        // Finishing the action mode runs cleanupActionMode before the fragment leaves its
        // activity.
        actionMode?.finish()

        super.onDetach()
    }

    override fun start(viewMapActivity: ViewMapActivity): Boolean {
        val fragmentManager = viewMapActivity.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Added under TAG into the map's main layout; the commit runs asynchronously.
        transaction.add(R.id.mainLayout, this, TAG)
        transaction.commit()
        return true
    }

    /**
     * Shows the Time picker dialog of minutes to set the count down time for the timer.
     * @param menuItem the menu item clicked to open the dialog.
     */
    private fun showTimePickerDialog(menuItem: MenuItem) {
        context?.let {
            val dialog = TimePickerDialog(it)
            dialog.setTitle(getString(R.string.set_length_of_recording))
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok))
            {_, _ ->
                countDownSeconds = dialog.seconds()
                countDownMinutes = dialog.minutes()
                recordingType = ERecordingType.Timer
                setSettingMenuCheckBoxes(menuItem)
                setPreferencesForTimer()
                updateUiForRecordingType()
                dialog.dismiss()
            }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.cancel)
            ) { _, _ -> dialog.dismiss() }

            dialog.setStartingTime(countDownMinutes, countDownSeconds)
            dialog.show()
        }
    }

    /**
     * Sets shared preferences to remember that the recording type was chosen so that it is stored
     * for future use.
     */
    private fun setPreferencesForManual() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PLACEMARK_AVERAGING_PREFERENCE_RECORDING_TYPE,
                ERecordingType.Manual.toString()).apply()
    }

    /**
     * Shows the dialog to prompt the user to input the number of fixes for the NumberFixes type.
     * @param menuItem the menu item clicked to open the dialog.
     */
    private fun showNumFixesPickerDialog(menuItem: MenuItem) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(R.string.input_num_fixes)

            val input = EditText(it)
            input.inputType = InputType.TYPE_CLASS_NUMBER
            // Shows a numeric keypad for entering the fix count.
            input.setRawInputType(Configuration.KEYBOARD_12KEY)
            input.setText(numFixesTarget.toString())
            builder.setView(input)

            builder.setPositiveButton(R.string.ok) { _, _ -> }

            val dialog = builder.create()
            dialog.show()

            // The listener is set after show() because getButton returns null before that;
            // overriding it keeps the dialog open when the input is rejected.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Text that does not parse stays 0, which is below the minimum and so gets the
                // range warning.
                var numFixes = 0
                try {
                    numFixes = Integer.parseInt(input.text.toString())
                } catch (nfe: NumberFormatException) {
                    // Handled below
                }

                // Accepted range is 30 to 1000 inclusive.
                if (MIN_NUM_FIXES_IN_PM_AVERAGE > numFixes || MAX_NUM_FIXES_IN_PM_AVERAGE < numFixes) {
                    Toast.makeText(
                        context, java.lang.String.format(
                            getString(R.string.num_fix_range_warning),
                            MIN_NUM_FIXES_IN_PM_AVERAGE, MAX_NUM_FIXES_IN_PM_AVERAGE
                        ), Toast.LENGTH_LONG
                    ).show()
                    // The field is reset to the minimum and the dialog stays open for another try.
                    input.setText(MIN_NUM_FIXES_IN_PM_AVERAGE.toString())
                } else {
                    setSettingMenuCheckBoxes(menuItem)
                    recordingType = ERecordingType.NumberFixes
                    numFixesTarget = numFixes
                    setPreferenceForNumberFixes()
                    updateUiForRecordingType()
                    dialog.dismiss()
                }
            }

        }
    }

    /**
     * Stops location updates, unlocks the map view, removes location views and restores the
     * map UI.
     */
    private fun cleanupActionMode() {
        // Stops the updates started in onViewCreated.
        locationUpdater.stopUpdatingLocation()

        val mapActivity = activity as? ViewMapActivity
        if (mapActivity != null && !mapActivity.isFinishing) {
            clearLocationViews(mapActivity)

            mapActivity.mapView.lockMapView(false)
            mapActivity.displayCrossHair(true)
            mapActivity.setCollectionGridVisible(true)
            mapActivity.enableFeatureSelection(true)
            mapActivity.showBottomSheet(true)
            mapActivity.setCompassButton(mapActivity.findViewById(R.id.Compass))
            mapActivity.currentLocationViewProvidedExternally(false)

            val transaction = mapActivity.supportFragmentManager.beginTransaction()
            // The fragment removes itself, so the tool cannot be reused after its action mode
            // ends.
            transaction.remove(this)
            transaction.commit()

            mapActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            actionMode?.subtitle = ""
        }
    }

    /**
     * Change the main button to recording and switch to appropriate methods of
     * location tracking.
     */
    private fun startRecording() {
        recording = true
        switchToStopButton()

        val mapActivity = activity as? ViewMapActivity
        if (mapActivity != null && !mapActivity.isFinishing) {
            // If track diagnostics are enabled in preferences, write the
            // averaging diagnostics files to the tracking folder.
            val prefs = PreferenceManager.getDefaultSharedPreferences(mapActivity)
            // Diagnostics files are written only when the "trackDiagnostics" preference is on.
            val includeSensorLocations = prefs.getBoolean("trackDiagnostics", false)
            if (includeSensorLocations) {
                // Uses a "tracking" folder under external storage, created if absent.
                val sdcard = Environment.getExternalStorageDirectory()
                val diagnosticsFolder = File(sdcard.path + "/tracking/")
                if (!diagnosticsFolder.exists()) {
                    diagnosticsFolder.mkdirs()
                }
                placemarkAveraging.setDiagnosticsFolder(diagnosticsFolder.absolutePath)
            }
        }

        // The timer type counts down; the other types count up from now.
        when (recordingType) {
            ERecordingType.Timer -> startCountDown()
            ERecordingType.Manual, ERecordingType.NumberFixes -> startChronometer()
        }

        progressBar.visibility = View.VISIBLE
        // Settings are hidden so the recording type cannot change mid-recording.
        actionMode?.menu?.let { it.findItem(R.id.settings).isVisible = false } // Hide settings menu.

        updateUi()
    }

    /**
     * Resets the current averaging location view and times. Removes the old location view dots.
     */
    private fun resetRecordingTimersAndUI() {
        // Points and state are cleared before timers restart so remaining fixes show the full
        // target again.
        placemarkAveraging.clearLocations()
        state = emptyState

        when (recordingType) {
            ERecordingType.Timer ->  {
                    // The old timer is cancelled before a new one replaces it; otherwise its
                    // onFinish would still create a placemark.
                    countDownTimer.cancel()
                    showCountDownTime(countDownMinutes, countDownSeconds)
                    startCountDown()
            }

            ERecordingType.Manual -> {
                startChronometer()
            }

            ERecordingType.NumberFixes -> {
                startChronometer()
                updateRemainingFixesText()
            }
        }

        val mapActivity = activity as? ViewMapActivity
        if (mapActivity != null && !mapActivity.isFinishing) {
            clearLocationViews(mapActivity)
        }

        // The info item reappears only once progress reaches 100 again.
        actionMode?.menu?.let { setRecordingInfoItemVisible(it, false) } // Hide info menu item.

        // Until the next fix arrives, the last raw device location stands in for the average.
        avgLocation = locationUpdater.lastLocation
        updateUi()
    }

    /**
     * Stops recording and creates a placemark based on the average location.
     */
    private fun stopRecordingAndCreatePlacemark() {
        // Cleared first so the location callback stops adding points to the average.
        recording = false

        resetFixesButton.visibility = View.GONE

        startRecordingFixesButton.setImageResource(R.drawable.play)

        // Without a live map activity no placemark is created, but the action mode is still
        // finished.
        val mapActivity = activity as? ViewMapActivity

        var targetFolder: PlacemarkFolder? = null
        if (mapActivity != null && !mapActivity.isFinishing) {
            val map = mapActivity.map
            val placemarkFolderName = getString(R.string.avg_placemarks)

            val layers = MapLayer.getLayersForMap(map)
            if (layers != null) {
                for (layer in layers) {
                    // The first unlocked layer with the localized name is reused; locked layers
                    // are skipped, so a new one is created instead.
                    if (layer.name == placemarkFolderName && !layer.locked) {
                        targetFolder = layer
                        break
                    }
                }
            }

            // Use the existing averaged placemarks folder if it exists
            // If it does not, create it
            if (targetFolder == null) {
                targetFolder = PlacemarkFolder.createTopLevelLayerOnMap(placemarkFolderName, map)
            }
            //First check to see if the attributes exist, if not, add them.
            val directory = targetFolder
            if (directory != null)
            {
                var attributeName = getString(R.string.error_units_attribute_name)
                // Each attribute is created only when its name is not yet used in the folder, so
                // repeated recordings share the same attributes.
                if (Attribute.isAttributeNameUnique(attributeName, directory)) {
                    Attribute.create(attributeName, Attribute.EAttributeType.String, directory)
                }
                attributeName = getString(R.string.std_error_attribute_name)
                if (Attribute.isAttributeNameUnique(attributeName, directory)) {
                    Attribute.create(attributeName, Attribute.EAttributeType.Real, directory)
                }
                attributeName = getString(R.string.fix_count_attribute_name)
                if (Attribute.isAttributeNameUnique(attributeName, directory)) {
                    Attribute.create(attributeName, Attribute.EAttributeType.Integer, directory)
                }
                attributeName = getString(R.string.duration_attribute_name)
                if (Attribute.isAttributeNameUnique(attributeName, directory)) {
                    Attribute.create(attributeName, Attribute.EAttributeType.Integer, directory)
                }
            }

            if (targetFolder != null) {
                val placemark = Placemark()
                placemark.note =
                    String.format(getString(R.string.averaged_placemark_description),
                                  state.numberOfFixesInAverage,
                                  formatDuration(elapsedTime()),
                                  qualityText())

                // While recording, this holds the averaged vertex from the last state.
                val location = avgLocation
                val p = Placemark.create(placemark, targetFolder, location)

                val units = if (UnitsUtils.useImperialUnits())
                                    getString(R.string.feet)
                              else getString(R.string.metres)
                // A negative standard error is stored as an empty string.
                val std = if (state.standardErrorInMeters < 0.0) "" else formatStandardError()
                val duration = elapsedTime()

                // Save state values as attributes.
                addAttributeValue(units, getString(R.string.error_units_attribute_name), p, targetFolder)
                addAttributeValue(std, getString(R.string.std_error_attribute_name), p, targetFolder)
                addAttributeValue(state.numberOfFixesInAverage.toString(),
                                  getString(R.string.fix_count_attribute_name), p, targetFolder)
                // Stored in whole seconds, truncated; 75400 ms becomes 75.
                addAttributeValue(TimeUnit.MILLISECONDS.toSeconds(duration).toString() ,
                                  getString(R.string.duration_attribute_name), p, targetFolder)

                RateUsUtils.setToolUsedFlag("DROP_PLACEMARK_USED", mapActivity)

                val fragmentActivity = activity
                if (fragmentActivity != null) {
                    val editFeatureIntent = Intent(fragmentActivity, EditFeatureActivity::class.java)
                    // The edit screen receives a one-item list with the new placemark's id.
                    val targetId = arrayOf(p.folderItemID.toString())
                    editFeatureIntent.putExtra("FEATURE_ID_TAG_LIST",
                            arrayListOf(*targetId))
                    editFeatureIntent.putExtra("MAP_ID", mapActivity.map.mapId)
                    startActivity(editFeatureIntent)
                }
            }
        }
        // Ends the tool through onDestroyActionMode and closes any open info dialog.
        actionMode?.finish()
        infoDialog?.dismiss()
    }

    /**
     * Update the count down text view with formatted time.
     *
     * @param remainingMillis Total count down remaining milliseconds.
     */
    private fun setCountDownText(remainingMillis: Long) {
        countDownTimerView.text = formatDuration(remainingMillis)
    }

    /**
     * Sets shared preferences to remember that the recording type was chosen so that it is stored
     * for future use.
     */
    private fun setPreferencesForTimer() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Three separate edits, each applied on its own.
        preferences.edit().putLong(PLACEMARK_AVERAGING_PREFERENCE_COUNT_DOWN_MINUTES_KEY,
            countDownMinutes).apply()
        preferences.edit().putLong(PLACEMARK_AVERAGING_PREFERENCE_COUNT_DOWN_SECONDS_KEY,
            countDownSeconds).apply()
        preferences.edit().putString(PLACEMARK_AVERAGING_PREFERENCE_RECORDING_TYPE,
            ERecordingType.Timer.toString()).apply()
    }

    /**
     * Sets shared preferences to remember the number of fixes set by the popup in the NumFix
     * mode.
     */
    private fun setPreferenceForNumberFixes() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().putInt(PLACEMARK_AVERAGING_PREFERENCE_NUM_FEATURES_KEY,
            numFixesTarget).apply()
        preferences.edit().putString(PLACEMARK_AVERAGING_PREFERENCE_RECORDING_TYPE,
            ERecordingType.NumberFixes.toString()).apply()
    }

    /**
     * Finds the views in the hierarchy.
     */
    private fun findViewsAndSetButtons(scene: Scene) {
        enterScene(scene)
        // Views are looked up only when the fragment's view exists.
        view?.let {
            resetFixesButton = it.findViewById(R.id.resetFixesButton)!!
            startRecordingFixesButton = it.findViewById(R.id.startRecordingFixesButton)!!
            compassButton = it.findViewById(R.id.compass)!!
            fixesInAverageView = it.findViewById(R.id.fixesInAverage)!!
            chartView = it.findViewById(R.id.signalChart)!!
            durationChronometer = it.findViewById(R.id.duration)!!
            bottomInformationPanel = it.findViewById(R.id.bottomInformationPanel)!!
            progressBar = it.findViewById(R.id.confidenceProgress)!!
            durationHeader = it.findViewById(R.id.durationHeader)!!
            countDownTimerView = it.findViewById(R.id.countDownText)!!
            signalStrengthScrollView = it.findViewById(R.id.signalStrengthScrollView)!!
            noSatellitesTextView = it.findViewById(R.id.noSatellitesMessage)!!

            //Recording button
            startRecordingFixesButton.setOnClickListener { startRecording() }
            //Disable start recording button at first. Will be re-enabled when we actually
            //have a good fix on our location.
            startRecordingFixesButton.isEnabled = false
            startRecordingFixesButton.backgroundTintList =
                resources.getColorStateList(R.color.AllabexMapsGreyTransparent, context?.theme)
            //Reset button
            resetFixesButton.setOnClickListener { resetRecordingTimersAndUI() }
            // Reset stays disabled until recording starts and switchToStopButton enables it.
            resetFixesButton.isEnabled = false
            //Compass
            compassButton.visibility = View.INVISIBLE
            compassButton.isEnabled = true
        }
    }

    /**
     * Swap the view layouts to the new scene.
     *
     * @param scene The scene with the new view layout.
     */
    private fun enterScene(scene: Scene) {
        // Replaces the root's content with the scene's layout, detaching views from the previous
        // scene.
        TransitionManager.go(scene)
    }

    /**
     * Switches to using the stop button to stop the recording fixes process.
     */
    private fun switchToStopButton() {
        startRecordingFixesButton.setImageResource(R.drawable.drop_placemark)

        // Match the start button's minimum size to the reset button once it has been measured.
        resetFixesButton.post {
            startRecordingFixesButton.minimumWidth = resetFixesButton.measuredWidth
            startRecordingFixesButton.minimumHeight = resetFixesButton.measuredHeight
        }

        resetFixesButton.visibility = View.VISIBLE

        // From here the main button stops recording and creates the placemark instead of starting.
        startRecordingFixesButton
            .setOnClickListener { stopRecordingAndCreatePlacemark() }

        resetFixesButton.backgroundTintList = resources.getColorStateList(
            R.color.AllabexMapsAccent, context?.theme)
        resetFixesButton.isEnabled = true
    }

    /**
     * Updates the user interface with new location information.
     */
    private fun updateUi() {
        // Update title
        actionMode?.let {
            val location = avgLocation
            var titleText : String? = null

            val mapActivity = activity as? ViewMapActivity
            if (mapActivity != null && !mapActivity.isFinishing) {
                // With no geometry or georeferencing for the map, the title ends up null.
                val geometry = MapGeometry.getInstance().getGeometryForMap(mapActivity.map)
                titleText = geometry?.georeferencing?.formattedCoordinateFromLocation(location)
            }
            
            //Put each coordinate on its own line and keep spaces from breaking the title.
            if (titleText != null)
                titleText = titleText.replace(",", "\n").replace(" ", "\u00A0")
            
            it.title = titleText
        }

        // Update the recording panel and start button
        if (recording) {
            fixesInAverageView.text = state.numberOfFixesInAverage.toString()

            actionMode?.subtitle = qualityText()

            // Show the progress towards a complete average.
            progressBar.progress = (state.percentComplete * 100).toInt()
            var buttonEnabled = false
            // Once complete, hide the progress bar and show the info menu item.
            if (progressBar.progress >= 100) {
                progressBar.visibility = View.GONE

                actionMode?.menu?.let {
                    setRecordingInfoItemVisible(it, true)
                }
            }

            // Update the countdown text for NumberFixes. The countdown already
            // auto updates for the timer type.
            if (recordingType == ERecordingType.NumberFixes)
                updateRemainingFixesText()

            // Stop-and-drop is allowed only once at least one fix is in the average.
            if (state.numberOfFixesInAverage > 0) {
                buttonEnabled = true
                startRecordingFixesButton.backgroundTintList = resources.getColorStateList(
                        R.color.StartButtonGreen, context?.theme)
            } else {
                // We have no fixes and the button must be disabled.
                startRecordingFixesButton.backgroundTintList = resources.getColorStateList(
                        R.color.AllabexMapsGreyTransparent, context?.theme)
            }

            startRecordingFixesButton.isEnabled = buttonEnabled
        } else {
            actionMode?.subtitle = getString(R.string.current_location)
            var isEnabled = false
            // While idle, starting is allowed only when the current location lies on the map;
            // otherwise the button is greyed and disabled below.
            startRecordingFixesButton.isEnabled = true
            startRecordingFixesButton.backgroundTintList = resources.getColorStateList(
                    R.color.StartButtonGreen, context?.theme)

            val mapActivity = activity as? ViewMapActivity
            if (mapActivity != null) {
                val map = mapActivity.map
                if (map.coordinateIsOnMap(avgLocation)) {
                    startRecordingFixesButton.backgroundTintList = resources.getColorStateList(
                            R.color.StartButtonGreen, context?.theme)
                    isEnabled = true
                }
            }
            if (!isEnabled) {
                startRecordingFixesButton.backgroundTintList = resources.getColorStateList(
                        R.color.AllabexMapsGreyTransparent, context?.theme)
                startRecordingFixesButton.isEnabled = false
            }
        }

        // Satellite signal chart
        val satellites = satellites
        // Strongest satellites first, keeping only those used in the fix.
        val candidate = satellites.asSequence()
                            .sortedByDescending{ it.carrierToNoise }
                            .filter{ it.usedInFix }
                            .toList()
        
        if (candidate.isEmpty()) {
            noSatellitesTextView.visibility = View.VISIBLE
            signalStrengthScrollView.visibility = View.INVISIBLE
            // Leaves the previous bars in the hidden chart; everything above has already been
            // updated.
            return
        }

        noSatellitesTextView.visibility = View.INVISIBLE
        signalStrengthScrollView.visibility = View.VISIBLE

        chartView.removeAllViews()
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (satellite in candidate) {
            val view = inflater.inflate(R.layout.placemark_averaging_singal_strength_chart_bar, chartView, false)
            view.findViewById<TextView>(R.id.constellation)!!.text =
                    satellite.satelliteId.toInt().toString()
            view.findViewById<TextView>(R.id.pwr)!!.text =
                    String.format(getString(R.string.float_template), satellite.carrierToNoise)

            val image = view.findViewById<ImageView>(R.id.bar)!!
            val params = image.layoutParams

            // The scale only grows, staying at least 30 above the strongest value seen, so bars
            // remain comparable between updates; 40 gives a scale of 70 and a bar about 0.57 of
            // the drawable's height.
            chartScale = max(chartScale, satellite.carrierToNoise.toInt() + 30)
            val height = (image.drawable.intrinsicHeight *
                    (satellite.carrierToNoise / chartScale)).toInt()
            params.height = height

            image.layoutParams = params
            image.requestLayout()

            chartView.addView(view)
        }
    }


    private val locationCallback = object : LocationUpdater.LocationUpdaterCallback
    {
        // A null location is ignored entirely, including the satellite list.
        override fun onLocationUpdated(location: Location?, satellites: java.util.ArrayList<TrackSatellite>)
        {
            if (location != null) {
                var loc: Location = location
                 // Built from the raw fix before it may be replaced by the average.
                 val point = ImportExportConverter.LocationToTrackPoint(loc)

                this@PlacemarkAveragingTool.satellites = satellites

                val mapActivity = activity as? ViewMapActivity
                if (mapActivity != null && !mapActivity.isFinishing) {
                    if (recording) {
                        // The dot marks the raw fix; the map's location view then shows the
                        // average.
                        addDotToMap(mapActivity, loc)

                        // Each raw fix is fed to the averager, and the displayed location becomes
                        // the averaged vertex.
                        state = placemarkAveraging.addPointAndGetState(point, this@PlacemarkAveragingTool.satellites)
                        loc = ImportExportConverter.LocationFromVertex(state.averagedVertex)
                    }
                    // First assignment of avgLocation; the start button stays disabled until
                    // updateUi runs after this, so recording cannot start before it holds a value.
                    avgLocation = loc
                    mapActivity.setCurrentLocationViewLocation(avgLocation)
                    // Panning is skipped while the location is off the map.
                    if (mapActivity.map.coordinateIsOnMap(avgLocation)) {
                         panAndZoom(mapActivity)
                    }
                }
                // updateUi reads resources and strings, which need the fragment to be attached.
                if (isAdded) {
                    updateUi()
                }

                // When the number of fixes meets the desired amount, stop.
                if (recordingType == ERecordingType.NumberFixes && placemarkAveraging.numOfLocations() >= numFixesTarget)
                    stopRecordingAndCreatePlacemark()
            }
        }
    }

    /**
     * Adds a location dot to the map.
     *
     * @param mapActivity The base map.
     * @param location Location point to show on the map.
     */
    private fun addDotToMap(mapActivity: ViewMapActivity, location: Location) {
        val locationView = LocationView(mapActivity, location)
        // Kept so clearLocationViews can remove every dot on reset or exit.
        locationViews.add(locationView)
        mapActivity.mapView.addComponent(locationView)
    }

    /**
     * Pans the map to the averaged location.
     *
     * @param mapActivity The base map.
     */
    private fun panAndZoom(mapActivity: ViewMapActivity) {
        val geoRef = MapGeometry.getInstance().getGeoreferencingForMap(mapActivity.map)
        // Without georeferencing for the map, the view is not moved.
        if (geoRef != null) {
            val mapPoint = geoRef.convertLocationToMapPoint(avgLocation)
            val mapView = mapActivity.mapView
            val positionController = mapView.positionController
            positionController.setPosition(mapPoint.x, mapPoint.y,
                positionController.scale, false)
            mapActivity.displayCrossHair(false)
        }
    }

    /**
     * Removes the location views from the map.
     *
     * @param mapActivity The base map.
     */
    private fun clearLocationViews(mapActivity: ViewMapActivity) {
        for (view in locationViews) {
            mapActivity.mapView.removeComponent(view)
        }
        // Emptied so the same views are not removed again on a later clear.
        locationViews.clear()
    }

    companion object {
        const val TAG = "PlacemarkAveragingTool"
        /**
         * At most one decimal place; 3.14 shows as "3.1" and 2.0 as "2".
         */
        const val SINGLE_DECIMAL_FORMAT_PATTERN = "#.#"
        /**
         * Lower bound for the NumberFixes target and its default.
         */
        const val MIN_NUM_FIXES_IN_PM_AVERAGE = 30
        const val MAX_NUM_FIXES_IN_PM_AVERAGE = 1000
        const val PLACEMARK_AVERAGING_PREFERENCE_NUM_FEATURES_KEY =
            "PLACEMARK_AVERAGING_PREFERENCE_NUM_FEATURES_KEY"
        const val PLACEMARK_AVERAGING_PREFERENCE_COUNT_DOWN_MINUTES_KEY =
            "PLACEMARK_AVERAGING_COUNT_DOWN_MINUTES"
        const val PLACEMARK_AVERAGING_PREFERENCE_COUNT_DOWN_SECONDS_KEY =
            "PLACEMARK_AVERAGING_COUNT_DOWN_SECONDS"
        const val PLACEMARK_AVERAGING_PREFERENCE_RECORDING_TYPE =
            "PLACEMARK_AVERAGING_PREFERENCE_RECORDING_TYPE"
        const val NUM_SECONDS_IN_MIN = 60
        const val ONE_SECOND_MS: Long = 1000
    }
}
