/*
 * Bottom panel fragment that lets the user choose a navigation target in one of three ways:
 * projecting a point, picking an existing placemark, or typing a coordinate. Each click handler
 * first checks that the activity is still alive, that fine location permission is held and that
 * location services are on. Picking a placemark goes through SelectFeatureActivity and comes back
 * in onActivityResult. A typed coordinate comes back through a dialog callback and becomes a new
 * placemark. All routes that stay in this fragment end in navigateToPlacemark, which starts
 * NavigationService and attaches its map drawer.
 */
package com.Allabex.UI.Navigation

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.transition.Scene
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.Allabex.Analytics.UsageReporting
import com.Allabex.Features.SelectFeatureUI.SelectFeatureActivity
import com.Allabex.Features.SelectFeatureUI.SelectFeatureResults
import com.Allabex.Folders.FolderItem
import com.Allabex.Location.MapGeometry
import com.Allabex.MapView.ViewMapActivity
import com.Allabex.Model.Map
import com.Allabex.Model.MapCollections
import com.Allabex.Model.MapLayer
import com.Allabex.Model.Placemark
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.R
import com.Allabex.Tools.Navigation.NavigationService
import com.Allabex.UI.AllabexMapsActionBarActivity
import com.Allabex.UI.CoordinateDialogFragment
import com.Allabex.Utilities.PlatformUtils

class StartNavigationFragment : BottomPanelFragment() {

    /**
     * Returns null for every context, so this panel gives no small peek height of its own.
     */
    override fun getSmallPeekHeight(context: Context?): Float? {
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Keeps the fragment instance across configuration changes instead of recreating it.
        retainInstance = true

        val rootView = inflater.inflate(R.layout.gps_panel_root, container, false)
        val sceneRoot = rootView.findViewById<View>(R.id.scene_root) as ViewGroup
        this.sceneRoot = sceneRoot
        // Both scenes use the same scene root, so the portrait and wide layouts can be swapped
        // inside one container.
        portraitScene = Scene.getSceneForLayout(sceneRoot, R.layout.start_navigation_fragment, activity as Context)
        wideScene = Scene.getSceneForLayout(sceneRoot, R.layout.start_navigation_fragment_wide, activity as Context)

        return rootView
    }

    /**
     * Each button and the layout around it get the same handler, so a tap anywhere on a row acts
     * the same. The nullable casts skip any view the current scene lacks.
     */
    override fun configureViews() {
        super.configureViews()

        (view?.findViewById<View>(R.id.projectPlacemark) as Button?)?.setOnClickListener { onProjectPlacemarkClicked() }
        (view?.findViewById<View>(R.id.selectPlacemark) as Button?)?.setOnClickListener { onSelectPlacemarkClicked() }
        (view?.findViewById<View>(R.id.enterCoordinate) as Button?)?.setOnClickListener { onEnterCoordinateClicked() }

        (view?.findViewById<View>(R.id.projectPlacemarkLayout) as LinearLayout?)?.setOnClickListener { onProjectPlacemarkClicked() }
        (view?.findViewById<View>(R.id.selectPlacemarkLayout) as LinearLayout?)?.setOnClickListener { onSelectPlacemarkClicked() }
        (view?.findViewById<View>(R.id.enterCoordinateLayout) as LinearLayout?)?.setOnClickListener { onEnterCoordinateClicked() }

    }

    /**
     * Only the placemark picker's request code is handled, and the result code is not checked.
     * Only the first selected item is used, and only when it is a placemark that still resolves by
     * id; otherwise nothing happens. The base class always sees the result afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_NAVIGATION_PLACEMARK_REQUEST_CODE && data != null && data.hasExtra("SELECTED_ITEMS_LIST")) {
            val results = data.getParcelableExtra<SelectFeatureResults>("SELECTED_ITEMS_LIST")
            val selectedItems = results!!.getAllItems()

            if (selectedItems.isNotEmpty()) {

                val selectedItem = selectedItems[0]
                if (selectedItem.second == FolderItem.EFolderItemType.eFolderItemPlacemark) {

                    val placemark = Placemark.getPlacemarkForId(selectedItem.first)

                    if (placemark != null) {
                        UsageReporting.reportEvent("Tools Usage", "Navigation - Started from Navigate to Placemark")
                        navigateToPlacemark(placemark)
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Creates a new placemark at the coordinate in the map's active layer, then navigates to it.
     * If no layer can be obtained, or the activity is gone or finishing, nothing happens.
     */
    private fun startNavigationFromCoordinate(coordinate: Location?) {
        val activity = activity as? ViewMapActivity
        if (activity != null && !activity.isFinishing) {
            val layer = PlacemarkFolder.getOrCreateActiveLayerForMap(activity.map)
            if (layer != null) {
                val placemark = Placemark.create(Placemark(), layer, coordinate)
                UsageReporting.reportEvent("Tools Usage", "Navigation - Started from Enter Coordinate")
                navigateToPlacemark(placemark)
            }
        }
    }

    /**
     * Expanded hides only the mini display and leaves the extended one as it is. Collapsed hides
     * both. Any other state, such as dragging or settling, shows both.
     */
    override fun updateForCurrentPanelState() {
        when (panelState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                (view?.findViewById<View>(R.id.miniDisplayLayout) as ConstraintLayout?)?.visibility = View.INVISIBLE
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                (view?.findViewById<View>(R.id.extendedDisplayLayout) as ConstraintLayout?)?.visibility = View.INVISIBLE
                (view?.findViewById<View>(R.id.miniDisplayLayout) as ConstraintLayout?)?.visibility = View.INVISIBLE
            }
            else -> {
                (view?.findViewById<View>(R.id.miniDisplayLayout) as ConstraintLayout?)?.visibility = View.VISIBLE
                (view?.findViewById<View>(R.id.extendedDisplayLayout) as ConstraintLayout?)?.visibility = View.VISIBLE
            }
        }
    }


    /* Request permissions needed for navigation */
    private fun requestLocationPermissionIfMissing(): Boolean {
        // This value never changes, so the method returns false only when the permission is
        // already held. When the activity is null or finishing it returns true without asking for
        // anything.
        val needPermissions = true
        val activity = activity as AllabexMapsActionBarActivity?
        if (activity != null && !activity.isFinishing) {
            if (activity.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                return false
            }

            // Asks for the permission with request code 1 and a rationale title and message.
            // Callers return as soon as this method gives true, so the action does not go on in
            // the same tap.
            activity.acquirePermission(android.Manifest.permission.ACCESS_FINE_LOCATION, StartNavigationFragment.PERMISSION_REQUEST_FINE_LOCATION,
                    R.string.gps_rationale_title, R.string.gps_rationale_message)
        }

        return needPermissions
    }

    /**
     * Internal so the dialog listener in this package can call it. The navigation service starts
     * before the map drawer is attached.
     */
    internal fun navigateToPlacemark(placemark: Placemark) {
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            NavigationService.startNavigationToPlacemark(placemark, activity)
            NavigationService.attachMapDrawer(true)
        }
    }

    private fun onProjectPlacemarkClicked() {
        val activity = activity as? ViewMapActivity
        if (activity != null && !activity.isFinishing) {
            if (requestLocationPermissionIfMissing()) {
                return
            }

            if (!PlatformUtils.isLocationServiceEnabled(activity)) {
                return
            }

            val intent = Intent(activity, ProjectPointActivity::class.java)
            // The map id may be null when the activity has no map.
            intent.putExtra("MAP_ID", activity.map?.mapId)
            activity.startActivity(intent)
        }
    }

    private fun onSelectPlacemarkClicked() {
        val activity = activity as? ViewMapActivity

        if (activity != null && !activity.isFinishing) {
            if (requestLocationPermissionIfMissing()) {
                return
            }

            if (!PlatformUtils.isLocationServiceEnabled(activity)) {
                return
            }

            // Check to see if there are any placemarks in this Map or in MapCollections
            val maps = MapCollections.mapsInCollection(activity.map)
            // When the current map belongs to a collection, every map in the collection is
            // searched; otherwise only the current map is.
            val mapsToSearch = ArrayList<Map>()
            var hasPlacemarks = false

            if (maps != null)
                mapsToSearch.addAll(maps)
            else
                mapsToSearch.add(activity.map)

            for (m in mapsToSearch) {
                // Maps with no layers are skipped.
                val layers = MapLayer.getLayersForMap(m) ?: continue

                for (layer in layers) {
                    // The inner break leaves the layer loop, and the check below leaves the map
                    // loop. Example: with three maps where the first has no layers and the second
                    // has a layer with 2 placemarks, the search stops at the second map and never
                    // looks at the third.
                    if (layer.getLayerFeaturesByType(true).mPlacemarks.size > 0) {
                        hasPlacemarks = true
                        break
                    }
                }

                if (hasPlacemarks)
                    break
            }

            if (hasPlacemarks) {
                val intent = Intent(activity, SelectFeatureActivity::class.java)
                val map = activity.map
                intent.putExtra("MAP_ID", map?.mapId)
                intent.putExtra("SELECT_PLACEMARKS", true)
                // Started from the fragment, not the activity, so the result reaches this
                // fragment's onActivityResult under code 1000.
                startActivityForResult(intent, SELECT_NAVIGATION_PLACEMARK_REQUEST_CODE)
            } else {
                // Show an alert dialog indicating no placemarks were found
                val builder = AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.no_placemarks_title))
                        .setMessage(getString(R.string.no_placemarks_message))
                // A null listener means OK only closes the dialog.
                builder.setPositiveButton(getString(R.string.ok), null)
                builder.show()
            }
        }
    }


    private fun onEnterCoordinateClicked() {
        val activity = activity as? ViewMapActivity

        if (activity != null && !activity.isFinishing) {
            if (requestLocationPermissionIfMissing()) {
                return
            }

            if (!PlatformUtils.isLocationServiceEnabled(activity)) {
                return
            }

            // Nothing is shown unless the map exists and has georeferencing to format and parse
            // coordinates.
            val title = getString(R.string.enter_coordinate)
            val map = activity.map

            if (map != null) {
                val georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map)

                if (georeferencing != null) {
                    // The dialog starts at the map's current centre. If there is none, it starts
                    // at an empty Location with this provider name.
                    val coordinate = activity.centerLocation ?: Location("Allabex_Georeferencing")
                    val formattedCoordinate = georeferencing.formattedCoordinateFromLocation(coordinate)

                    val messageStr = String.format(getString(R.string.navigation_coordinate_message, formattedCoordinate))

                    // The entered location is passed to handleNavigationCoordinate.
                    CoordinateDialogFragment.prompt(
                            activity,
                            coordinate,
                            title,
                            messageStr,
                            georeferencing,
                            this::handleNavigationCoordinate
                    )
                }
            }
        }
    }

    /**
     * Callback from the coordinate dialog. A location outside the map needs the user to confirm
     * before navigation starts, and No just closes the alert. The method returns true on every
     * path, even when the activity is gone or finishing.
     */
    private fun handleNavigationCoordinate(location: Location?, context: Context): Boolean {
        val activity = context as? ViewMapActivity

        if (activity != null && !activity.isFinishing) {
            val map = activity.map
            val canDoCoordinate = map.coordinateIsOnMap(location)
            if (!canDoCoordinate) {
                val builder = AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.feature_not_on_map))
                        .setMessage(getString(R.string.projected_point_not_on_map_message))

                builder.setPositiveButton(getString(R.string.yes_button_text)) { _, _ -> startNavigationFromCoordinate(location) }
                builder.setNegativeButton(getString(R.string.no_button_text), null)
                builder.show()
            } else {
                startNavigationFromCoordinate(location)
            }
        }

        return true
    }

    /**
     * Only defers to the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Request code sent with the fine location permission request.
         */
        const val PERMISSION_REQUEST_FINE_LOCATION = 1
        /**
         * Request code for the placemark picker, matched in onActivityResult.
         */
        const val SELECT_NAVIGATION_PLACEMARK_REQUEST_CODE = 1000
    }
}
