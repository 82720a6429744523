/*
 * Lets the user project a destination point from the current GPS position along a chosen heading
 * and distance, save it as a placemark in the map's active layer, and start navigation to it. The
 * heading comes live from the compass, or from typed text while the heading is locked. The
 * distance is typed in a selectable unit and stored internally in meters. Location callbacks
 * supply magnetic declination, the fix flag and the origin point. updateNavigateButton gates
 * navigation on distance text, a usable heading and a fix. A navigate request projects the point,
 * asks for confirmation when it falls off the map, and then finishes the host activity.
 */
package com.Allabex.UI.Navigation

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.SensorEvent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.TextView
import com.Allabex.Analytics.UsageReporting
import com.Allabex.GPS.LocationUpdater
import com.Allabex.ImportExport.ImportExportConverter
import com.Allabex.Model.CustomUnit
import com.Allabex.Model.Map
import com.Allabex.Model.Placemark
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.R
import com.Allabex.Tools.Navigation.NavigationService
import com.Allabex.Tracking.Generated.TrackSatellite
import com.Allabex.UI.UnitPickerActivity
import com.Allabex.Utilities.CompassSensorEventListener
import com.Allabex.Utilities.EventUtils
import kotlinx.android.synthetic.main.project_point_fragment.*
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

class ProjectPointFragment : Fragment() {

    /**
     * Receives magnetic declination from the location callback and forwards each computed heading
     * to compassView.
     */
    private val compassSensorListener: CompassSensorEventListener = ProjectPointCompassSensor()
    private var hasLocationFix = false // set once the first location has arrived
    /**
     * Origin of the projection; onNavigateClicked does nothing while this is null.
     */
    private var currentLocation: Location? = null
    /**
     * When true, the heading comes from typed text, compassView stops following updates, and the
     * text watcher parses headingInput.
     */
    private var headingLocked: Boolean = false
    private var headingValid: Boolean = true // false while locked heading text cannot be parsed
    /**
     * Degrees, taken either from the compass or from parsed text; this is the heading passed to
     * NavigationService.projectPlacemark.
     */
    private var currentHeading : Float = 0f
    /**
     * Built in onViewCreated and read in onResume, which the fragment lifecycle always runs later.
     */
    private lateinit var compassSensorBinder: CompassSensorBinder
    private val locationCallback: LocationUpdater.LocationUpdaterCallback = CompassLocationListener()
    private var map: Map? = null
    /**
     * Display unit for the distance field: multiplying meters by its conversionFactor gives the
     * shown value, and dividing reverses it.
     */
    private var distanceUnit: CustomUnit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE)
    private var distanceMeters: Double = 0.0 //a raw value in meters computed from the distanceInput field
    /**
     * True only while refreshDistanceDisplay writes the field, so the distance text watcher does
     * not re-parse the formatted, rounded text back into distanceMeters.
     */
    private var convertingDistance: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Required so onOptionsItemSelected receives the home (up) item.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.project_point_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
        val appCompatActivity  = context as AppCompatActivity
        compassSensorBinder = CompassSensorBinder(appCompatActivity, compassSensorListener, locationCallback)

        // Writes each compass heading into headingInput. While unlocked, the heading text watcher
        // ignores these writes, so currentHeading holds the raw compass value.
        compassView?.attachCompassListener(object : CompassView.CompassUpdateListener {
                override fun onCompassUpdate(heading: Float) {
                    currentHeading = heading
                    val headingString: String? = context?.getString(R.string.azimuth_format)
                    val headingValue: String? = headingString?.let { String.format(it, heading) }

                    // The formatted value is null only when the fragment has no context; then only
                    // currentHeading changes.
                    if (headingValue != null) {
                        headingInput?.setText(headingValue)
                        headingView?.error = null
                        compassView.updateBearing(heading)
                    }
                }
            })

        lockButton?.setOnCheckedChangeListener( object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                headingLocked = isChecked
                compassView?.mListenToUpdates = !headingLocked
                headingInput?.isEnabled = headingLocked
                if(headingLocked){
                    lockButton?.text = getString(R.string.unlock_heading)
                    // Freezes the current heading as whole degrees. Because headingLocked is
                    // already true, setText fires the watcher, which re-parses the text, so 123.6
                    // becomes "124" and currentHeading becomes 124.
                    val stringHeading: String = String.format("%.0f", currentHeading)
                    headingInput.setText(stringHeading)
                }
                else {
                    lockButton?.text = getString(R.string.lock_heading)
                    // Once unlocked, headingValid no longer blocks the button, because hasHeading
                    // accepts any non-empty text while unlocked.
                    updateNavigateButton()
                }

            }
        })
        // Matches the initial unlocked state; onResume may change it.
        headingInput?.isEnabled = headingLocked

        headingInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if(headingLocked){
                    val headingStr: String = "" + p0.toString()
                    var newHeading = 0f
                    // Empty text keeps the heading at 0 and shows the error. Navigation stays
                    // blocked by the isNotEmpty check in updateNavigateButton, not by
                    // headingValid.
                    if(headingStr.isNotEmpty()){
                        headingValid = true
                        try {
                            // A comma decimal separator is accepted. Text that is not a number
                            // leaves the heading at 0, shows the error and blocks navigation.
                            newHeading = headingStr.replace(',', '.').toFloat()
                            headingView?.error = null
                        } catch (e: NumberFormatException) {
                            headingValid = false
                            headingView?.error = getString(R.string.enter_heading_error_message)
                        }
                    } else {
                        headingView?.error = getString(R.string.enter_heading_error_message)
                    }
                    currentHeading = newHeading
                    compassView?.mCurrentHeading = currentHeading
                    compassView?.updateBearing(currentHeading)
                    updateNavigateButton()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        // Makes the keyboard action GO, which the editor action listener below treats as a
        // navigate request.
        distanceInput?.imeOptions = EditorInfo.IME_ACTION_GO
        distanceInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Runs before parsing and also for text written programmatically by showDistance,
                // so the button always reflects the field's current text.
                updateNavigateButton()
                if (!convertingDistance) {
                    val newDistanceStr = "$p0"
                    var newDistance = 0.0
                    // A lone separator cannot be parsed, so it is treated like empty input:
                    // distanceMeters becomes 0 and the error is shown.
                    if (newDistanceStr.isNotEmpty() && newDistanceStr != "." && newDistanceStr != ",") {
                        // Parses with the device locale, so "2,5" reads as 2.5 where a comma is
                        // the decimal separator. With a conversionFactor of 2, typing 10 stores 5
                        // meters.
                        newDistance = NumberFormat.getInstance(Locale.getDefault()).parse(newDistanceStr).toDouble()
                        distanceView?.error = null
                        // convert to meters for internal store since distanceMeters
                        // will be converted to the current distanceUnit display unit when needed.
                        newDistance /= distanceUnit.conversionFactor
                    } else {
                        distanceView?.error = getString(R.string.enter_distance_error_message)
                    }
                    distanceMeters = newDistance
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }


        })
        // GO navigates only when the button is enabled, so the keyboard path obeys the same gate
        // as a tap.
        distanceInput.setOnEditorActionListener(  object : TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if (EventUtils.enterWasPressed(p1,p2)) {
                    if (p1 == EditorInfo.IME_ACTION_GO) {
                        if (navigateButton.isEnabled){
                            onNavigateClicked()
                            return true
                        }
                    }
                }
                return false
            }
        })
        navigateButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onNavigateClicked()
            }
        })
        // Grab map ID
        val startMapID = activity?.intent?.extras?.get("MAP_ID") as? UUID
        if (startMapID != null) { map = Map.getMapById(startMapID) }
        // distanceMeters is still 0 here, so this sets the unit label, clears the field and shows
        // the distance error.
        refreshDistanceDisplay()
        distanceUnits?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens the unit picker preselected on the current unit; the result arrives in
                // onActivityResult under SELECT_DISTANCE_UNIT.
                val intent = Intent(appCompatActivity, UnitPickerActivity::class.java)
                intent.putExtra("UnitPickerFragment.TYPE", "UnitPickerFragment.LINEAR_MODE")
                intent.putExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", distanceUnit.id)
                intent.putExtra("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", false)
                startActivityForResult(intent, SELECT_DISTANCE_UNIT)
            }
        })
        compassView?.hasCourse(false)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            SELECT_DISTANCE_UNIT -> {
                if (data != null) {
                    // The resultCode is not checked. A missing extra yields -1, and negative or
                    // unknown ids leave the unit unchanged.
                    val newUnitId = data.getIntExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", -1)
                    if (newUnitId >= 0) {
                        val foundUnit = CustomUnit.getUnitById(newUnitId)
                        if (foundUnit != null) {
                            distanceUnit = foundUnit
                            // The distance in meters is kept and only re-rendered, so 1000 m shown
                            // in a unit with factor 0.001 becomes 1.
                            refreshDistanceDisplay()
                        }
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Requires a map, a live activity and a non-null active layer; if any is missing, nothing is
     * created. On success, the host activity is finished once navigation has been started.
     */
    private fun projectPlacemark(projectedPoint: Location) {
        // Create a placemark and start navigation to it
        val activity = activity
        if (map == null) { return }
        if (activity == null || activity.isFinishing) { return }
        val layer = PlacemarkFolder.getOrCreateActiveLayerForMap(map!!)
        if (layer != null) {
            val placemark = Placemark.create(Placemark(), layer, projectedPoint)
            UsageReporting.reportEvent("Tools Usage", "Navigation - Started from Project Destination")
            NavigationService.startNavigationToPlacemark(placemark, activity)
            activity.finish()

        }
    }


    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        return when (menuItem?.itemId) {
            android.R.id.home -> {
                val activity = activity
                // Up closes the host activity directly.
                if (activity != null && !activity.isFinishing) { activity.finish() }
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Each non-null location refreshes the declination and the origin. Only the first one hides
     * the GPS status text and re-evaluates the navigate button.
     */
    inner class CompassLocationListener : LocationUpdater.LocationUpdaterCallback {
        override fun onLocationUpdated(location: Location?, satelliteArray : ArrayList<TrackSatellite>) {
            if (location != null) {
                // Declination for the fix position and the current time, using the model built
                // into the platform's GeomagneticField.
                val geomagneticField = GeomagneticField(
                        location.latitude.toFloat(),
                        location.longitude.toFloat(),
                        location.altitude.toFloat(),
                        System.currentTimeMillis())
                compassSensorListener.setMagneticDeclination(geomagneticField.declination)
                if (!hasLocationFix) {
                    hasLocationFix = true
                    val statusText = gpsStatusText
                    statusText?.visibility = View.INVISIBLE
                    updateNavigateButton()
                }
                currentLocation = location
            }
        }
    }

    private fun refreshDistanceDisplay() {
        distanceUnits?.text = distanceUnit.displayName
        // Converts meters to the display unit, for example 500 m with factor 0.001 gives 0.5.
        val displayDistance = distanceMeters * distanceUnit.conversionFactor
        convertingDistance = true
        showDistance(displayDistance)
        convertingDistance = false
    }


    /**
     * Zero is shown as an empty field with the error set. Any other value is formatted with the
     * locale and the two_digit_value pattern, and the cursor is moved to the end.
     */
    private fun showDistance(distanceValue: Double) {
        if(distanceValue == 0.0){
            distanceView?.error = getString(R.string.enter_distance_error_message)
            distanceInput?.setText("")
        }
        else {
            val formatString = getString(R.string.two_digit_value)
            val locale  =Locale.getDefault()
            val distString  = String.format(locale, formatString, distanceValue)
            distanceInput?.setText(distString)
            distanceInput?.setSelection(distString.length)
            distanceView?.error = null
        }
    }

    override fun onResume() {
        super.onResume()
        compassView?.mCanDetectOrientation = compassSensorBinder.mCanDetectOrientation
        // Without orientation detection, the heading is forced to locked so it must be typed, and
        // the lock button is disabled.
        headingLocked = if(compassSensorBinder.mCanDetectOrientation) headingLocked else true
        lockButton?.isEnabled = compassSensorBinder.mCanDetectOrientation
        headingInput?.isEnabled = headingLocked
    }

    companion object {
        /**
         * Request code that routes the unit picker result in onActivityResult.
         */
        const val SELECT_DISTANCE_UNIT = 1
    }

    private fun updateNavigateButton() {
        // Checks that the distance text is non-empty, not the parsed value in distanceMeters.
        val hasDistance =  distanceInput?.text?.isNotEmpty() == true
        // A typed heading must also have parsed; a compass heading only needs non-empty text.
        val hasHeading = headingInput?.text?.isNotEmpty() == true && (headingValid || !headingLocked)
        navigateButton.isEnabled = hasDistance && hasHeading && hasLocationFix
    }

    private fun onNavigateClicked(){
        val activity = activity
        if (activity == null || activity.isFinishing)
            return
        // Returns silently when no fix has arrived yet.
        val location = currentLocation ?: return
        val courseTrackPoint = ImportExportConverter.LocationToTrackPoint(location)
        // Projects from the current fix along currentHeading in degrees for distanceMeters meters,
        // then converts the resulting vertex back to a Location.
        val courseVertex = NavigationService.projectPlacemark(courseTrackPoint, currentHeading, distanceMeters)
        val projectedLocation = ImportExportConverter.LocationFromVertex(courseVertex)
        //we cant do validation without a map. But if we can get one, we can check if the projected point is on the map.
        if(map == null || map!!.coordinateIsOnMap(projectedLocation)) {
            projectPlacemark(projectedLocation)
        } else {
            // The point lies outside the map, so the user confirms: Yes projects it anyway, and No
            // only closes the dialog.
            AlertDialog.Builder(activity).apply {
                setTitle(getString(R.string.feature_not_on_map))
                setMessage(getString(R.string.projected_point_not_on_map_message))
                setPositiveButton(
                    getString(R.string.yes_button_text),
                    DialogInterface.OnClickListener { _, _ ->
                        projectPlacemark(projectedLocation)
                    }
                )
                setNegativeButton(getString(R.string.no_button_text), null)
            }.show()
        }
    }

    /**
     * The base listener produces the heading, which is forwarded to compassView on every sensor
     * event.
     */
    inner class ProjectPointCompassSensor : CompassSensorEventListener() {

        override fun onSensorChanged(event: SensorEvent?) {
            super.onSensorChanged(event)
            compassView?.onCompassSensorChanged(heading)
        }
    }
}
