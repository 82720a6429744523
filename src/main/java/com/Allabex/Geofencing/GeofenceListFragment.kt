/*
 * Hosts the geofence list for the map whose UUID arrives in the activity's MAP_ID extra, wiring
 * GeofenceListAdapter to a RecyclerView and acting as its click callback. Taps open the add or
 * edit activities. A long press starts a delete-only action mode, during which taps toggle
 * selection in the shared RecyclerViewSelectionSupport. The options menu enables or disables
 * geofences, and refreshList reloads the adapter and invalidates the menu so that
 * onPrepareOptionsMenu swaps the enable and disable items. Leaving through onBack starts or stops
 * GeofencingService depending on whether the query returns any geofences.
 */
package com.Allabex.Geofencing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.Allabex.Model.Geofence
import com.Allabex.Model.Map
import com.Allabex.R
import com.Allabex.Search.LinearLayoutManagerSmoothScroller
import com.Allabex.UI.AllabexMapsActionBarActivity
import com.Allabex.UI.ClickableViewHolder
import com.Allabex.UI.DividerItemDecoration
import com.Allabex.UI.RecyclerViewSelectionSupport

import java.util.UUID

class GeofenceListFragment : Fragment(), ClickableViewHolder.ViewClickedCallback {

    /**
     * Stays null when the MAP_ID extra is absent, and the null is then passed on to the adapter
     * and to every Geofence query here.
     */
    private var map: Map? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: GeofenceListAdapter? = null
    private var actionMode : ActionMode? = null
    private val selectionSupport = RecyclerViewSelectionSupport()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.geofence_list_fragment, container, false)
        setHasOptionsMenu(true)

        // If MAP_ID holds something other than a UUID, the as? cast yields null, and
        // Map.getMapById is called with null.
        val extras = activity?.intent?.extras
        if (extras != null) {
            if (extras.containsKey("MAP_ID")) {
                val uuid = extras["MAP_ID"] as? UUID
                map = Map.getMapById(uuid)
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity

        if (activity != null) {
            recyclerView = view.findViewById(R.id.list)
            recyclerView?.layoutManager = LinearLayoutManagerSmoothScroller(activity)
            recyclerView?.addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
            // The fragment is passed both as the click callback and as the holders' fragment. map
            // must already be set by onCreateView when the adapter's init runs refreshList.
            adapter = GeofenceListAdapter(this, map, selectionSupport, this)
            recyclerView?.adapter = adapter
        }

        GeofencingService.checkForGeofenceCapAndAlert(activity as Activity)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        // When both items exist, exactly one is shown: disable_geofences when this query returns
        // any geofence, and enable_geofences when it returns none.
        val geofenceArray = Geofence.getAllGeofencesForMap(map, true)
        val activeAlerts = geofenceArray.size > 0

        menu?.let {
            it.findItem(R.id.enable_geofences)?.let {
                it.isVisible = !activeAlerts
            }
        }

        menu?.let {
            it.findItem(R.id.disable_geofences)?.let {
                it.isVisible = activeAlerts
            }
        }
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu?, inflater: MenuInflater?) {

        //Pull menu items from resource
        inflater?.inflate(R.menu.geofence_list_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {
                onBack()
                return true
            }
            R.id.add_geofence -> {
                openAddGeofence()
                return true
            }
            R.id.enable_geofences -> {
                // The call takes no map argument. refreshList afterwards reloads the rows and,
                // through invalidateOptionsMenu, reruns onPrepareOptionsMenu.
                Geofence.setAllGeofencesActiveState(true)
                refreshList()
                return true
            }
            R.id.disable_geofences -> {
                Geofence.setAllGeofencesActiveState(false)
                refreshList()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    private fun openAddGeofence() {
        activity?.let {
            val intent = Intent(it, AddGeofenceActivity::class.java)
            map?.let { currentMap ->
                intent.putExtra("MAP_ID", currentMap.mapId)
            }
            startActivity(intent)
        }
    }

    fun onBack() {
        activity?.let {
            // Same query as onPrepareOptionsMenu. Any result starts the service; no result stops
            // it, but only when isRunning reports true. The activity is finished in both cases.
            val geofenceList = Geofence.getAllGeofencesForMap(map, true)
            if (geofenceList.isNotEmpty()) {

                GeofencingService.startGeofencing()
            } else if (GeofencingService.isRunning()) {
                GeofencingService.stopGeofencing()

            }
            it.finish()
        }
    }

    override fun onItemClicked(position: Int, view: View?) {
        if (activity == null) {
            return
        }

        // Outside action mode, NO_POSITION opens the add screen, an active row opens the editor
        // with its GEOFENCE_ID, and an inactive row does nothing.
        if (actionMode == null) {
            //In this case, we are not yet in action mode, so lets assume the user wants to open the item

            if (position == RecyclerView.NO_POSITION) {
                openAddGeofence()
            } else if (adapter?.isItemActive(position) == true) {
                val intent = Intent(activity, EditGeofenceActivity::class.java)
                adapter?.getItem(position)?.let {
                    intent.putExtra("GEOFENCE_ID", it.id)
                    startActivity(intent)
                }
            }
        } else {

            // In action mode the tap flips this row's selection, and only this row is rebound.
            selectionSupport.setItemSelected(position, !selectionSupport.isItemSelected(position))

            adapter?.notifyItemChanged(position)
        }
    }

    override fun onItemLongClicked(position: Int, view: View?): Boolean {


        // The long click is consumed even when the host is not an AllabexMapsActionBarActivity.
        val actionBarActivity = activity as? AllabexMapsActionBarActivity ?: return true

        adapter?.getItem(position)?.let {

            // actionMode is set both from this return value and in onCreateActionMode, so it is
            // non-null while the mode is open and onItemClicked switches to toggling selection.
            actionMode = actionBarActivity.toolbar.startActionMode(object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    mode?.let {
                        it.menuInflater.inflate(R.menu.delete_only_action_mode_menu, menu)
                        actionMode = it
                    }
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    // Returning false reports that the menu was not changed.
                    return false
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    return when (item?.itemId) {
                        R.id.delete -> {
                            // Selected positions are turned into geofences before any delete runs,
                            // so deletions cannot shift the positions still being read.
                            val geofencesToDelete = (adapter?.let { currentAdapter ->
                                selectionSupport.getSelectedItemsFromAdapter(currentAdapter.itemCount) {
                                    currentAdapter.getItem(it)
                                }
                            } ?: ArrayList<Geofence>()) as Collection<Geofence>

                            for (geofence in geofencesToDelete) {
                                geofence.delete()
                            }
                            // Ending the mode runs onDestroyActionMode, which clears the selection
                            // and actionMode, and refreshList then rebuilds the rows from storage.
                            actionMode?.finish()
                            refreshList()
                            true
                        }

                        else -> {
                            false
                        }
                    }
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    selectionSupport.clearChoices()
                    adapter?.notifyDataSetChanged()
                    actionMode = null
                }
            })
            // The long-pressed row becomes the first selection, and a full rebind lets every row
            // reflect the new selection state.
            selectionSupport.setItemSelected(position, true)
            adapter?.notifyDataSetChanged()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the fragment resumes, so geofences added or edited in the activities
        // opened from here show up on return.
        refreshList()
    }

    fun refreshList() {
        adapter?.refreshList()
        activity?.invalidateOptionsMenu()
    }
}
