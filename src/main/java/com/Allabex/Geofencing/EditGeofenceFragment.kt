/*
 * Binds the edit form to a host that implements EditGeofenceDataInterface. onActivityCreated finds
 * the views and, on first creation, fills them from the host's values. onBackButton reads them
 * back and passes them to updateGeofence. The radius is shown in the host's unit and converted to
 * and from meters through CustomUnit. Every view access is null-safe, so a view missing from the
 * layout is simply skipped.
 */
package com.Allabex.Geofencing

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.Allabex.Folders.FolderItem
import com.Allabex.Model.CustomUnit
import com.Allabex.Model.Geofence
import com.Allabex.R
import com.Allabex.UI.BackButtonListener
import java.util.EnumSet
import java.util.Locale

/**
 * Edits the settings of a geofence: its radius in the user's distance unit, whether it alerts on
 * entering and/or leaving, and whether it is monitored always or only on its maps. The host
 * activity supplies the current values and receives the edited ones through
 * EditGeofenceDataInterface when the user leaves the screen.
 */
class EditGeofenceFragment : Fragment(), BackButtonListener {

    interface EditGeofenceDataInterface {
        /** The radius in meters. */
        fun getRadiusDistance(): Double
        fun getRadiusUnits(): CustomUnit
        fun getRunContext(): Geofence.ERunContext
        fun getApproach(): EnumSet<Geofence.EApproachType>
        fun getGeofenceType(): FolderItem.EFolderItemType
        /** Stores the edited settings; distance is in meters. */
        fun updateGeofence(distance: Double, approach: EnumSet<Geofence.EApproachType>, runContext: Geofence.ERunContext)
    }

    /**
     * Null when the host does not implement the interface; then the form is not filled in and
     * leaving the screen saves nothing.
     */
    private var dataInterface: EditGeofenceDataInterface? = null
    private var radiusEdit: EditText? = null
    private var notifyOnEnter: CheckBox? = null
    private var notifyOnExit: CheckBox? = null
    private var runGlobally: RadioButton? = null
    private var runOnMaps: RadioButton? = null
    /**
     * The unit the radius field was filled in with, kept so that the entered number is converted
     * back with the same unit.
     */
    private var radiusUnits: CustomUnit? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.geofence_edit_fragment, container, false)
    }

    // The host reads its extras after its own onCreate, which inflates this fragment: the data is
    // asked for once the host is created.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val view = view ?: return
        dataInterface = activity as? EditGeofenceDataInterface

        radiusEdit = view.findViewById(R.id.geofence_radius_edit)
        notifyOnEnter = view.findViewById(R.id.geofence_notify_enter)
        notifyOnExit = view.findViewById(R.id.geofence_notify_exit)
        runGlobally = view.findViewById(R.id.geofence_run_globally)
        runOnMaps = view.findViewById(R.id.geofence_run_on_maps)

        val data = dataInterface ?: return

        val typeView: TextView? = view.findViewById(R.id.geofence_type_text)
        // Any feature type without its own case is labelled as a placemark.
        typeView?.text = getString(when (data.getGeofenceType()) {
            FolderItem.EFolderItemType.eFolderItemMap -> R.string.map
            FolderItem.EFolderItemType.eFolderItemPlacemarkFolder -> R.string.layer
            FolderItem.EFolderItemType.eFolderItemLine -> R.string.line
            FolderItem.EFolderItemType.eFolderItemPolygon -> R.string.area
            else -> R.string.placemark
        })

        val units = data.getRadiusUnits()
        radiusUnits = units
        val unitsView: TextView? = view.findViewById(R.id.geofence_radius_units)
        unitsView?.text = units.displayName

        // A restored fragment keeps what the user had entered.
        if (savedInstanceState == null) {
            // Two decimals with Locale.US always give a dot separator; for example, a converted
            // radius of 12.3456 shows as 12.35 in every locale.
            radiusEdit?.setText(String.format(Locale.US, "%.2f", units.convertFromMeters(data.getRadiusDistance())))
            val approach = data.getApproach()
            notifyOnEnter?.isChecked = approach.contains(Geofence.EApproachType.EEnteringGeofence)
            notifyOnExit?.isChecked = approach.contains(Geofence.EApproachType.ELeavingGeofence)
            val runContext = data.getRunContext()
            // Both radio buttons are set from the same value, so a run context other than these
            // two would leave neither checked.
            runGlobally?.isChecked = runContext == Geofence.ERunContext.EGlobally
            runOnMaps?.isChecked = runContext == Geofence.ERunContext.EMapSpecific
        }
    }

    /**
     * The radius entered, in meters. Text that is not a positive number keeps the current radius.
     */
    private fun getEnteredRadiusMeters(data: EditGeofenceDataInterface): Double {
        // Commas become dots, so "12,5" parses as 12.5; empty or non-numeric text gives null.
        val entered = radiusEdit?.text?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()
        val units = radiusUnits ?: data.getRadiusUnits()
        // Zero, negative or unparsable input falls back to the host's current radius, which is
        // already in meters and so is not converted again.
        return if (entered != null && entered > 0.0) units.convertToMeters(entered) else data.getRadiusDistance()
    }

    private fun getSelectedApproach(): EnumSet<Geofence.EApproachType> {
        // The set starts empty, so clearing both boxes saves an empty approach set.
        val approach = EnumSet.noneOf(Geofence.EApproachType::class.java)
        if (notifyOnEnter?.isChecked == true) {
            approach.add(Geofence.EApproachType.EEnteringGeofence)
        }
        if (notifyOnExit?.isChecked == true) {
            approach.add(Geofence.EApproachType.ELeavingGeofence)
        }
        return approach
    }

    override fun onBackButton(): Boolean {
        // Returning true lets the host close even when there is no data interface to save to.
        val data = dataInterface ?: return true
        // Any state other than the global button being checked, including neither button checked,
        // saves as map specific.
        val runContext = if (runGlobally?.isChecked == true) Geofence.ERunContext.EGlobally else Geofence.ERunContext.EMapSpecific
        data.updateGeofence(getEnteredRadiusMeters(data), getSelectedApproach(), runContext)
        return true
    }
}
