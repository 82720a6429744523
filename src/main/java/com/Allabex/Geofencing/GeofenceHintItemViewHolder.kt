/*
 * Overrides both click handlers of ClickableViewHolder for the placeholder row, so the row's
 * adapter position is never passed on.
 */
package com.Allabex.Geofencing

import android.support.v7.widget.RecyclerView
import android.view.View
import com.Allabex.UI.ClickableViewHolder

/**
 * The hint row shown while there is no geofence. A tap is reported with RecyclerView.NO_POSITION,
 * which the list takes as a request to add a geofence; long taps are ignored.
 */
class GeofenceHintItemViewHolder(itemView: View, private val callback: ClickableViewHolder.ViewClickedCallback?) :
        ClickableViewHolder(itemView, callback) {

    override fun onClick(view: View) {
        // With a null callback a tap does nothing.
        callback?.onItemClicked(RecyclerView.NO_POSITION, view)
    }

    override fun onLongClick(view: View): Boolean {
        return false
    }
}
