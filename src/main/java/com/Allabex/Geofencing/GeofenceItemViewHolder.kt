/*
 * Binds one Geofence into a list row and wires its switch to the stored active state. A change is
 * written with Geofence.setGeofenceActive and then reported to
 * GeofencingService.updateGeofenceList. The owning GeofenceListFragment then refreshes, so the row
 * is bound again with the new state.
 */
package com.Allabex.Geofencing

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.Allabex.Folders.FolderItem
import com.Allabex.Licensing.LicensingUtils
import com.Allabex.Model.Geofence
import com.Allabex.R
import com.Allabex.UI.ClickableViewHolder
import com.Allabex.UI.TintUtilities

/**
 * One geofence row: its icon, title and settings, and a switch that turns its alerts on or off.
 * Rows of geofences the licence does not cover are dimmed, marked as pro only, and can't be
 * switched.
 */
class GeofenceItemViewHolder(itemView: View,
                             callback: ClickableViewHolder.ViewClickedCallback?,
                             private val fragment: GeofenceListFragment) : ClickableViewHolder(itemView, callback) {

    companion object {
        /**
         * Row alpha used when bind receives active as false.
         */
        const val DISABLED_ALPHA = 0.5f
    }

    private val iconView: ImageView? = itemView.findViewById(R.id.geofence_icon)
    private val titleView: TextView? = itemView.findViewById(R.id.geofence_title)
    private val descriptionView: TextView? = itemView.findViewById(R.id.geofence_description)
    private val activeSwitch: CompoundButton? = itemView.findViewById(R.id.geofence_active_switch)

    fun bind(geofence: Geofence, selected: Boolean, active: Boolean) {
        val context = itemView.context

        // Feature types without their own case get the placemark icon.
        val iconId = when (geofence.featureType) {
            FolderItem.EFolderItemType.eFolderItemMap -> R.drawable.map
            FolderItem.EFolderItemType.eFolderItemPlacemarkFolder -> R.drawable.layer
            FolderItem.EFolderItemType.eFolderItemLine -> R.drawable.measure_distance
            FolderItem.EFolderItemType.eFolderItemPolygon -> R.drawable.measure_area
            else -> R.drawable.drop_placemark
        }
        iconView?.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(iconId, context))

        titleView?.text = geofence.name

        // The description has three lines: approach, radius and run context.
        val description = geofence.getApproachString() + "\n" + geofence.getRadiusString() + "\n" + geofence.getRunContextString()
        if (active) {
            descriptionView?.text = description
        } else {
            descriptionView?.text = LicensingUtils.getProOnlyString(description)
        }

        // The activated state marks the selected row, whether or not the row is dimmed.
        itemView.isActivated = selected
        itemView.alpha = if (active) 1.0f else DISABLED_ALPHA

        activeSwitch?.let {
            // The listener is cleared first, so setting the state of a recycled row reports
            // nothing.
            it.setOnCheckedChangeListener(null)
            // The switch shows the stored state; active only decides whether it can be toggled, so
            // a dimmed row can still show as on.
            it.isChecked = geofence.activeState == Geofence.EActiveState.Active
            it.isEnabled = active
            // The listener captures this geofence, so it is set again on every bind; a recycled
            // row would otherwise change the geofence it showed before.
            it.setOnCheckedChangeListener { _, isChecked ->
                Geofence.setGeofenceActive(geofence.id, isChecked)
                GeofencingService.updateGeofenceList()
                fragment.refreshList()
            }
        }
    }
}
