/*
 * Runs the screen where the user picks what a new geofence is built from: a placemark, a line or
 * track, an area, a map or a layer. Each choice first checks the license or the remaining count,
 * then starts the feature selection activity with flags that say which kind of item may be picked.
 * The first item picked is passed to the edit geofence activity. Returning from that edit screen
 * closes the host activity. The optional map id read from the host intent is passed to the
 * selection screen and decides whether the new geofence starts out active.
 */
package com.Allabex.Geofencing

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.Allabex.Analytics.AnalyticEvents
import com.Allabex.Features.SelectFeatureUI.SelectFeatureActivity
import com.Allabex.Features.SelectFeatureUI.SelectFeatureResults
import com.Allabex.Licensing.LicensingManager
import com.Allabex.Licensing.LicensingUtils
import com.Allabex.Model.Geofence
import com.Allabex.R
import java.util.UUID

/**
 * Displays the screen to create a new geofence.  Allows the user to pick from any map corner,
 * a point/line/area feature or even a layer.  This will handle launching the
 * SELECT_GEOMETRY_FEATURE_REQUEST_CODE and the EDIT_GEOFENCE_REQUEST_CODE requests.
 */

class AddGeofenceFragment : Fragment() {

    /**
     * The map id passed in the launching intent, otherwise null.
     */
    private var mapId: UUID? = null

    /**
     * Turning on the options menu here lets onOptionsItemSelected receive the toolbar home button.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.add_geofence_fragment, container, false)
    }

    /**
     * Reads the optional MAP_ID extra from the host activity's intent, not from fragment
     * arguments. When the extra is present it must be a UUID, or the cast throws. When it is
     * absent, mapId stays null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var intent = this.activity?.intent
        intent?.let {
            if (it.hasExtra("MAP_ID")) {
                val bundle = it.getExtras()
                bundle?.let {
                    mapId = bundle.get("MAP_ID") as UUID
                }
            }
        }
    }

    /**
     * The listeners and labels are set up on every resume. This means the remaining counts and
     * license text are read again whenever the screen comes back, for example after the user
     * cancels the selection screen.
     */
    override fun onResume() {
        super.onResume()

        var element: LinearLayout?

        element = view?.findViewById(R.id.placemarkGeofenceLayout)
        element?.setOnClickListener { onPlacemarkClicked() }

        element = view?.findViewById(R.id.lineGeofenceLayout)
        element?.setOnClickListener { onLineClicked() }

        element = view?.findViewById(R.id.areaGeofenceLayout)
        element?.setOnClickListener { onAreaClicked() }

        element = view?.findViewById(R.id.mapGeofenceLayout)
        element?.setOnClickListener { onMapClicked() }

        element = view?.findViewById(R.id.layerGeofenceLayout)
        element?.setOnClickListener { onLayerClicked() }

        // This single count feeds all three feature rows (placemark, line and area), because they
        // share one limit. A null count means no limit figure is known, so the remaining text is
        // hidden.
        var numFeatureGeofencesRemaining = Geofence.numFeatureGeofencesRemaining

        if (numFeatureGeofencesRemaining != null) {

            // only display positive remaining
            if (numFeatureGeofencesRemaining!! < 0) {
                // Clamps a negative count for display. For example, a count of -2 is shown as 0
                // remaining.
                numFeatureGeofencesRemaining = 0
            }

            var textElement: TextView?

            textElement = view?.findViewById(R.id.placemarkGeofenceRemainingText)
            textElement?.let {
                it.text = String.format(getString(R.string.remaining_features_template), numFeatureGeofencesRemaining)
            }

            textElement = view?.findViewById(R.id.lineGeofenceRemainingText)
            textElement?.let {
                it.text = String.format(getString(R.string.remaining_features_template), numFeatureGeofencesRemaining)
            }

            textElement = view?.findViewById(R.id.areaGeofenceRemainingText)
            textElement?.let {
                it.text = String.format(getString(R.string.remaining_features_template), numFeatureGeofencesRemaining)
            }
        }
        // no remaining count available, don't display any text for remaining geofences
        else {
            // Hiding the labels, rather than leaving them empty, removes them from the layout.
            var textElement: TextView?

            textElement = view?.findViewById(R.id.placemarkGeofenceRemainingText)
            textElement?.visibility = View.GONE

            textElement = view?.findViewById(R.id.lineGeofenceRemainingText)
            textElement?.visibility = View.GONE

            textElement = view?.findViewById(R.id.areaGeofenceRemainingText)
            textElement?.visibility = View.GONE
        }

        // The map row has no count. It depends only on the license flag, which is checked again in
        // onMapClicked.
        val summaryElement: TextView? = view?.findViewById(R.id.mapGeofenceSummary)
        // mark the map geofence description as pro only when map geofences are not allowed
        if (!LicensingManager.getAllowMapGeofences()) {
            summaryElement?.text = LicensingUtils.getProOnlyString(getString(R.string.map_geofence_description))
        }
        else {
            summaryElement?.text = getString(R.string.map_geofence_description)
        }

        // Layer geofences have their own count, apart from the feature count, and are handled the
        // same way: null hides the text and negatives show as 0.
        var numLayerGeofencesRemaining = Geofence.numLayerGeofencesRemaining

        if (numLayerGeofencesRemaining != null) {

            // only display positive remaining
            if (numLayerGeofencesRemaining!! < 0) {
                numLayerGeofencesRemaining = 0
            }

            var textElement: TextView?

            textElement = view?.findViewById(R.id.layerGeofenceRemainingText)
            textElement?.let {
                it.text = String.format(getString(R.string.remaining_layer_geofences_template), numLayerGeofencesRemaining)
            }
        }
        // no remaining count available, don't display any text for remaining geofences
        else {
            var textElement: TextView?

            textElement = view?.findViewById(R.id.layerGeofenceRemainingText)
            textElement?.visibility = View.GONE
        }

    }

    /**
     * Builds the intent shared by all five choices. The map id is copied over so the selection
     * screen can work within that map. Callers then add the flags for the kind of item to select.
     */
    fun createSelectFeatureIntent(activity: FragmentActivity): Intent {
        val selectedFeatureIntent = Intent(activity, SelectFeatureActivity::class.java)
        if (this.mapId != null) {
            selectedFeatureIntent.putExtra("MAP_ID", this.mapId)
        }
        return selectedFeatureIntent
    }

    /**
     * The result code is never checked. Any return from the edit screen finishes the host
     * activity. A cancelled selection usually arrives without SELECTED_ITEMS_LIST, so it does
     * nothing and this screen stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            EDIT_GEOFENCE_REQUEST_CODE -> {
                // returning from the edit screen, close this activity
                activity?.finish()
            }
            SELECT_GEOMETRY_FEATURE_REQUEST_CODE -> {
                if (data != null && data.hasExtra("SELECTED_ITEMS_LIST")) {
                    val selectedFeatureResults = data.getParcelableExtra<SelectFeatureResults>("SELECTED_ITEMS_LIST")!!
                    if (selectedFeatureResults.getAllItems().isNotEmpty()) {
                        // Only the first selected item is used. Its first value is sent as the
                        // feature id, and its second value is sent as the geofence type, converted
                        // with toString.
                        val selectedItem = selectedFeatureResults.getAllItems()[0]

                        val editGeofenceIntent = Intent(activity, EditGeofenceActivity::class.java)
                        editGeofenceIntent.putExtra("CREATE_GEOFENCE_TYPE", selectedItem.second.toString())
                        editGeofenceIntent.putExtra("CREATE_GEOFENCE_FEATURE_ID", selectedItem.first)
                        // A geofence is created as active only when this screen was opened with a
                        // map id.
                        editGeofenceIntent.putExtra("CREATE_GEOFENCE_AS_ACTIVE", mapId != null)
                        // The edit screen is started with its own request code, so its return goes
                        // to the first branch above and closes this screen.
                        startActivityForResult(editGeofenceIntent, EDIT_GEOFENCE_REQUEST_CODE)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The toolbar home arrow closes the whole host activity instead of going back within it.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBack()
            return true
        }
        else {
            return super.onOptionsItemSelected(item)
        }
    }

    fun onBack() {
        activity?.finish()
    }

    /**
     * Every click handler skips all work while the host activity is finishing, so no selection
     * screen is started from a closing screen. Placemark, line and area share the canAddGeofence
     * check. When that check fails, the alert shows the maximum individual geofence count and
     * reports the learn-more tap as a feature geofence event.
     */
    private fun onPlacemarkClicked() {
        activity?.let { activity ->
            if (!activity.isFinishing) {
                val selectedFeatureIntent = createSelectFeatureIntent(activity)
                if (Geofence.canAddGeofence()) {
                    // VALIDATE_DOES_NOT_HAVE_GEOFENCE is sent with every choice, so the selection
                    // screen receives the same check for items that already have a geofence.
                    selectedFeatureIntent.putExtra("SELECT_PLACEMARKS", true)
                    selectedFeatureIntent.putExtra("VALIDATE_DOES_NOT_HAVE_GEOFENCE", true)
                    startActivityForResult(selectedFeatureIntent, SELECT_GEOMETRY_FEATURE_REQUEST_CODE)
                }
                else {
                    LicensingUtils.showProOnlyAlertWithMessage(
                        String.format(getString(R.string.geofences_limit_message), LicensingManager.getMaxIndividualGeofenceCount()),
                        activity,
                        LicensingUtils.ProLearnMoreAnalyticCallback({
                            AnalyticEvents.reportFeatureGeofencesLearnMore()
                        })
                    )
                }
            }
        }
    }

    /**
     * The line choice lets both lines and tracks be selected. It uses the same limit and the same
     * alert as placemarks.
     */
    private fun onLineClicked() {
        activity?.let { activity ->
            if (!activity.isFinishing) {
                val selectedFeatureIntent = createSelectFeatureIntent(activity)
                if (Geofence.canAddGeofence()) {
                    selectedFeatureIntent.putExtra("SELECT_LINES", true)
                    selectedFeatureIntent.putExtra("SELECT_TRACKS", true)
                    selectedFeatureIntent.putExtra("VALIDATE_DOES_NOT_HAVE_GEOFENCE", true)
                    startActivityForResult(selectedFeatureIntent, SELECT_GEOMETRY_FEATURE_REQUEST_CODE)
                }
                else {
                    LicensingUtils.showProOnlyAlertWithMessage(
                        String.format(getString(R.string.geofences_limit_message), LicensingManager.getMaxIndividualGeofenceCount()),
                        activity,
                        LicensingUtils.ProLearnMoreAnalyticCallback({
                            AnalyticEvents.reportFeatureGeofencesLearnMore()
                        })
                    )
                }
            }
        }
    }

    /**
     * The area choice differs from the placemark choice only in the selection flag it sets.
     */
    private fun onAreaClicked() {
        activity?.let { activity ->
            if (!activity.isFinishing) {
                val selectedFeatureIntent = createSelectFeatureIntent(activity)
                if (Geofence.canAddGeofence()) {
                    selectedFeatureIntent.putExtra("SELECT_AREAS", true)
                    selectedFeatureIntent.putExtra("VALIDATE_DOES_NOT_HAVE_GEOFENCE", true)
                    startActivityForResult(selectedFeatureIntent, SELECT_GEOMETRY_FEATURE_REQUEST_CODE)
                }
                else {
                    LicensingUtils.showProOnlyAlertWithMessage(
                        String.format(getString(R.string.geofences_limit_message), LicensingManager.getMaxIndividualGeofenceCount()),
                        activity,
                        LicensingUtils.ProLearnMoreAnalyticCallback({
                            AnalyticEvents.reportFeatureGeofencesLearnMore()
                        })
                    )
                }
            }
        }
    }

    /**
     * Map geofences are gated only by the license flag, not by a remaining count. That is why the
     * alert uses a fixed message with no number and reports a separate learn-more event.
     */
    private fun onMapClicked() {
        activity?.let { activity ->
            if (!activity.isFinishing) {
                val selectedFeatureIntent = createSelectFeatureIntent(activity)
                if (LicensingManager.getAllowMapGeofences()) {
                    selectedFeatureIntent.putExtra("SELECT_MAPS", true)
                    // Only the map choice asks the selection screen to check map corners.
                    selectedFeatureIntent.putExtra("VALIDATE_MAP_CORNERS", true)
                    selectedFeatureIntent.putExtra("VALIDATE_DOES_NOT_HAVE_GEOFENCE", true)
                    startActivityForResult(selectedFeatureIntent, SELECT_GEOMETRY_FEATURE_REQUEST_CODE)
                }
                else {
                    LicensingUtils.showProOnlyAlertWithMessage(
                        getString(R.string.map_geofences_pro_only_message),
                        activity,
                        LicensingUtils.ProLearnMoreAnalyticCallback({
                            AnalyticEvents.reportMapGeofencesLearnMore()
                        })
                    )
                }
            }
        }
    }

    /**
     * Layer geofences use their own limit check, and their alert is formatted with the maximum
     * layer geofence count, not the individual geofence count.
     */
    private fun onLayerClicked() {
        activity?.let { activity ->
            if (!activity.isFinishing) {
                val selectedFeatureIntent = createSelectFeatureIntent(activity)
                if (Geofence.canAddLayerGeofence()) {
                    selectedFeatureIntent.putExtra("SELECT_LAYERS", true)
                    selectedFeatureIntent.putExtra("VALIDATE_DOES_NOT_HAVE_GEOFENCE", true)
                    startActivityForResult(selectedFeatureIntent, SELECT_GEOMETRY_FEATURE_REQUEST_CODE)
                }
                else {
                    LicensingUtils.showProOnlyAlertWithMessage(
                        String.format(getString(R.string.layer_geofences_limit_message), LicensingManager.getMaxLayerGeofenceCount()),
                        activity,
                        LicensingUtils.ProLearnMoreAnalyticCallback({
                            AnalyticEvents.reportLayerGeofencesLearnMore()
                        })
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The two request codes must stay distinct, because onActivityResult tells the selection
     * return from the edit return only by this value.
     */
    companion object {
        const val EDIT_GEOFENCE_REQUEST_CODE = 1000
        const val SELECT_GEOMETRY_FEATURE_REQUEST_CODE = 1001
    }
}
