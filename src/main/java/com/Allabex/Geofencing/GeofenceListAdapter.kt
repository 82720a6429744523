/*
 * Backs the geofence RecyclerView for one map. refreshList reloads the geofences, sorts them by
 * name, records which ones the second query returns, and calls notifyDataSetChanged. When the map
 * has no geofences, a single placeholder whose id is FAKE_GEOFENCE_ID is listed instead, and
 * getItemViewType turns it into the hint row. Selection state lives in the shared
 * RecyclerViewSelectionSupport and is keyed by position, so positions must match the current order
 * of items.
 */
package com.Allabex.Geofencing

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import com.Allabex.Model.Geofence
import com.Allabex.Model.Map
import com.Allabex.R
import com.Allabex.UI.ClickableViewHolder
import com.Allabex.UI.RecyclerViewSelectionSupport

import java.util.Comparator
import java.util.UUID

class GeofenceListAdapter (
    private val callback: ClickableViewHolder.ViewClickedCallback,
        private val map: Map?, private val selectionSupport: RecyclerViewSelectionSupport,
        private val fragment : GeofenceListFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "GeofenceListAdapter"
        const val HINT_VIEW_TYPE = 1
        const val GEOFENCE_VIEW_TYPE = 2
        /**
         * Generated once when the companion object loads, so every placeholder created by
         * refreshList carries the same id and getItemViewType can recognise it.
         */
        private val fakeGeofenceId = UUID.randomUUID()
        val FAKE_GEOFENCE_ID: UUID
            get() = fakeGeofenceId
    }

    private val items = ArrayList<Geofence>()
    /**
     * Replaced on each refresh by the query whose last flag is true. isItemActive matches against
     * it by id rather than by object identity, so fresh instances from separate queries still
     * match.
     */
    private var activeGeofences = ArrayList<Geofence>()

    init {
        refreshList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == HINT_VIEW_TYPE) {
            val view = inflater.inflate(R.layout.geofence_hint_item_view, parent, false)
            GeofenceHintItemViewHolder(view, callback)
        } else {
            val view = inflater.inflate(R.layout.geofence_item_view, parent, false)
            GeofenceItemViewHolder(view, callback, fragment)
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return if (items[position].id == fakeGeofenceId) {
            HINT_VIEW_TYPE
        } else {
            GEOFENCE_VIEW_TYPE
        }
    }

    fun getItem(position: Int): Geofence {
        return items[position]
    }

    /**
     * Only real geofence rows get data. The hint holder is left unbound, and the selected flag
     * read above goes unused for it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val selected = selectionSupport.isItemSelected(position)
        when {
            holder is GeofenceItemViewHolder -> {
                val geofence = items[position]
                holder.bind(geofence, selected, isItemActive(position))
            }
        }
    }

    /**
     * Linear scan comparing ids, so each call walks the whole active list when there is no match.
     * It is also used by the fragment to decide whether a tap opens the editor.
     */
    fun isItemActive(position: Int): Boolean {
        val geofence = items[position]
        for (item in activeGeofences) {
            if (item.id == geofence.id) {
                return true
            }
        }
        return false
    }

    fun refreshList() {

        items.clear()

        val geofenceList = Geofence.getAllGeofencesForMap(map, false, false)
        activeGeofences = Geofence.getAllGeofencesForMap(map, false, true)
        if (geofenceList.isNotEmpty()) {

            Log.i(TAG, "refreshingList at least one geofence found")
            items.addAll(geofenceList)
        } else {
            //add a fake geofence item to show the hint view
            Log.i(TAG, "refreshingList no geofences found showing hint")
            val fakeGeofence = Geofence()
            fakeGeofence.id = fakeGeofenceId
            items.add(fakeGeofence)
        }

        // Sorting also runs when only the placeholder is present, which leaves that single item
        // unchanged.
        items.sortWith(GeofenceItemComparator())

        notifyDataSetChanged()
    }

    /**
     * Orders by name with compareValues, so a null name sorts before any non-null one: names null,
     * "B", "A" become null, "A", "B". A null geofence likewise sorts before any non-null one.
     */
    inner class GeofenceItemComparator : Comparator<Geofence?> {
        override fun compare(geofence1: Geofence?, geofence2: Geofence?): Int {
            return if (geofence1 != null && geofence2 != null)
                compareValues(geofence1.name, geofence2.name)
            else if (geofence1 == null && geofence2 != null)
                -1
            else if (geofence1 != null && geofence2 == null)
                1
            else
                0
        }
    }
}
