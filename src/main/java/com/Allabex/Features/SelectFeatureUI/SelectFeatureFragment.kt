/*
 * Builds a tree of maps, layers or map features from the hosting activity's intent extras, shows
 * it, and returns the item the user taps as the activity result. onCreateView turns the extras
 * into two bitmasks (featureTypeFlags, validateFlags) and an optional map filter (selectedMaps).
 * It then fills rootNode either from the map folder hierarchy (addFolderNodes) or from the layer
 * hierarchy (loadRootNodes, then addLayerNodes). Both paths use addFilteredItems to choose the
 * leaf types and hasNoVisibleChildren to drop folders that would show nothing. The tree goes to a
 * TreeView whose SelectFeatureViewFactory calls back into itemClicked and itemValidityCheck. The
 * result starts as cancelled and becomes RESULT_OK only when itemClicked accepts a node.
 */
package com.Allabex.Features.SelectFeatureUI

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import lib.tree.view.TreeView
import com.Allabex.Folders.FolderItem
import com.Allabex.Licensing.ActiveMap
import com.Allabex.Location.MapGeometry
import com.Allabex.Model.Folder
import com.Allabex.Model.FolderChild
import com.Allabex.Model.Geofence.GeofenceFeature
import com.Allabex.Model.GeometryFeature
import com.Allabex.Model.Map
import com.Allabex.Model.MapFeature
import com.Allabex.Model.MapFolder
import com.Allabex.Model.MapLayer
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.R
import com.Allabex.UI.DividerItemDecoration
import com.Allabex.UI.MapArrayList
import lib.tree.view.TreeNode
import lib.tree.view.TreeViewAdapter
import java.util.Collections
import java.util.Comparator
import java.util.EnumSet
import java.util.UUID

/**
 * this fragment function as map feature selection fragment,
 * this can be used as geofence map/ layer selection
 */
class SelectFeatureFragment : Fragment() {
    /**
     * Shown when the built tree has no top-level children and hidden otherwise; null until
     * onCreateView finds it.
     */
    private var errorMessageView: TextView? = null
    /**
     * The invisible root that both build paths attach to and that is handed to TreeView; nodes
     * added directly to it appear at level 0.
     */
    private val rootNode: TreeNode? = TreeNode.root()

    /**
     * Maps whose layers are listed; when empty, all root layers are listed.
     */
    private val selectedMaps = MapArrayList()

    /**
     * Bitmask of SHOW_*_FLAG values set from the extras in onCreateView; for example SELECT_LINES
     * plus SELECT_TRACKS gives 0x2 or 0x4 = 0x6.
     */
    private var featureTypeFlags = 0
    /**
     * Bitmask of VALIDATE_*_FLAG values set from the extras and read by itemValidityCheck.
     */
    private var validateFlags = 0

    /**
     * Orders sibling nodes by title without regard to case, putting null items first.
     */
    private inner class FolderItemAdapterComparator : Comparator<FolderItem> {
        override fun compare(f1: FolderItem?, f2: FolderItem?): Int {
            // Handle null folders.
            if (f1 == null && f2 != null) {
                return -1
            } else if (f1 != null && f2 == null) {
                return 1
            } else if (f1 == null && f2 == null) {
                return 0
            } else {

                // Reached only when both items are non-null, so these assertions hold.
                val f1Title = f1!!.getTitle()
                val f2Title = f2!!.getTitle()

                // Ignoring case keeps "alpha" ahead of "Beta"; a plain compareTo would put every
                // capitalised title first.
                return f1Title.compareTo(f2Title, ignoreCase = true)
            }

        }
    }

    /**
     * Each SHOW flag is a distinct single bit, so masking and comparing to the flag is true
     * exactly when that bit is set, whatever other bits are on.
     */
    private val isShowMaps: Boolean
        get() = featureTypeFlags and SHOW_MAPS_FLAG == SHOW_MAPS_FLAG


    private val isShowPlacemarks: Boolean
        get() = featureTypeFlags and SHOW_PLACEMARKS_FLAG == SHOW_PLACEMARKS_FLAG

    private val isShowAreas: Boolean
        get() = featureTypeFlags and SHOW_AREAS_FLAG == SHOW_AREAS_FLAG

    private val isShowLines: Boolean
        get() = featureTypeFlags and SHOW_LINES_FLAG == SHOW_LINES_FLAG

    private val isShowTracks: Boolean
        get() = featureTypeFlags and SHOW_TRACKS_FLAG == SHOW_TRACKS_FLAG

    private val isShowLayers: Boolean
        get() = featureTypeFlags and SHOW_LAYERS_FLAG == SHOW_LAYERS_FLAG

    /**
     * Set only when the caller passed VALIDATE_DOES_NOT_HAVE_GEOFENCE; it makes itemValidityCheck
     * reject items that already carry a geofence.
     */
    private val isValidateDoesNotHaveGeofence: Boolean
        get() = validateFlags and VALIDATE_DOES_NOT_HAVE_GEOFENCE_FLAG == VALIDATE_DOES_NOT_HAVE_GEOFENCE_FLAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val fragment = inflater.inflate(R.layout.select_feature_fragment, container, false)

        // Options come from the host activity's intent, not from fragment arguments, so the
        // fragment depends on how its activity was started.
        val intent = activity?.getIntent()
        if (intent != null) {
            val extras = intent.getExtras()
            if (extras != null) {
                if (extras.containsKey("MAP_ID")) {
                    // The safe cast turns a value that is not a UUID into null, which is then
                    // passed to getMapById.
                    val mapId = extras.get("MAP_ID") as? UUID
                    selectedMaps.initializeFromMap(Map.getMapById(mapId))
                }

                // SELECT_ALL_FEATURE_TYPES turns on placemarks, lines, tracks and areas, but never
                // layers or maps.
                if (extras.containsKey(SELECT_PLACEMARKS) || extras.containsKey(SELECT_ALL_FEATURE_TYPES)) {
                    featureTypeFlags = featureTypeFlags or SHOW_PLACEMARKS_FLAG
                }
                if (extras.containsKey(SELECT_LINES) || extras.containsKey(SELECT_ALL_FEATURE_TYPES)) {
                    featureTypeFlags = featureTypeFlags or SHOW_LINES_FLAG
                }
                if (extras.containsKey(SELECT_TRACKS) || extras.containsKey(SELECT_ALL_FEATURE_TYPES)) {
                    featureTypeFlags = featureTypeFlags or SHOW_TRACKS_FLAG
                }
                if (extras.containsKey(SELECT_AREAS) || extras.containsKey(SELECT_ALL_FEATURE_TYPES)) {
                    featureTypeFlags = featureTypeFlags or SHOW_AREAS_FLAG
                }
                // These two assign instead of OR, so they discard the feature bits set above; maps
                // is checked last and wins: SELECT_LINES with SELECT_LAYERS gives 0x20, and adding
                // SELECT_MAPS gives 0x10.
                if (extras.containsKey(SELECT_LAYERS)) {
                    featureTypeFlags = SHOW_LAYERS_FLAG
                }
                if (extras.containsKey(SELECT_MAPS)) {
                    featureTypeFlags = SHOW_MAPS_FLAG
                }

                if (extras.containsKey(VALIDATE_MAP_CORNERS)) {
                    validateFlags = validateFlags or VALIDATE_MAP_CORNERS_FLAG
                }
                if (extras.containsKey(VALIDATE_IS_ON_MAP)) {
                    validateFlags = validateFlags or VALIDATE_IS_ON_MAP_FLAG
                }
                if (extras.containsKey(VALIDATE_DOES_NOT_HAVE_GEOFENCE)) {
                    validateFlags = validateFlags or VALIDATE_DOES_NOT_HAVE_GEOFENCE_FLAG
                }

                // Maps take precedence over layers for the title; the title is set only when the
                // intent has extras.
                if (isShowMaps) {
                    activity?.setTitle(R.string.select_map)
                } else if (isShowLayers) {
                    activity?.setTitle(R.string.select_layer)
                } else {
                    activity?.setTitle(R.string.select_feature)
                }
            }
        }

        errorMessageView = fragment.findViewById(R.id.errorMessage) as TextView?
        setHasOptionsMenu(true)

        // A local copy of activity gives a stable non-null reference for the rest of the method.
        val activity = activity
        if (rootNode != null && activity != null) {
            val container = fragment.findViewById<View>(R.id.container) as FrameLayout
            // Map mode walks the map folder tree; every other mode walks the layer tree.
            if (isShowMaps) {
                val rootFolder = MapFolder.getMapListRootFolder()
                val mapChildren = rootFolder.getFolderItemsByType(EnumSet.of(Folder.EFilterFlag.ignoreHiddenMaps))
                val combined = ArrayList<FolderItem>()
                combined.addAll(mapChildren.mMapFolders)
                combined.addAll(mapChildren.mStoreMaps)
                combined.addAll(mapChildren.mCustomMaps)

                // Subfolders, store maps and custom maps start together at depth 0; addFolderNodes
                // sorts the combined list by title, so folders and maps interleave.
                addFolderNodes(0, combined, rootNode)
            } else {
                loadRootNodes()
            }

            // When the filters leave nothing to show, the error message replaces an empty tree.
            if (rootNode != null && !rootNode.hasChildren()) {
                errorMessageView?.visibility = View.VISIBLE
            } else {
                errorMessageView?.visibility = View.GONE
            }

            // The factory receives the two callbacks as function references: itemClicked for taps
            // and itemValidityCheck for the reason text.
            val nodeAdapter = SelectFeatureViewFactory(context,
                                                       ::itemClicked,
                                                       ::itemValidityCheck)
            var androidTreeView = TreeView(rootNode,activity,nodeAdapter)
            val collapsable : RecyclerView = androidTreeView.getView() as RecyclerView

            // The adapter exists only after TreeView has built its RecyclerView, so this
            // assignment must follow the TreeView construction.
            nodeAdapter.mAdapter = collapsable.adapter as TreeViewAdapter

            val treeViewView = androidTreeView.getView()
            collapsable.addItemDecoration(DividerItemDecoration(activity, 1))

            treeViewView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

            container.addView(treeViewView)

            // Default result is cancelled, so leaving without a valid tap reports RESULT_CANCELED;
            // itemClicked overrides it with RESULT_OK.
            activity.setResult(AppCompatActivity.RESULT_CANCELED)
        }

        return fragment
    }

    /**
     * The home or up button finishes the activity, which keeps the cancelled result set in
     * onCreateView.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns an empty string when the feature has no geofence; otherwise it returns a message
     * chosen by type, testing Map before PlacemarkFolder, with a generic feature message for
     * anything else.
     */
    private fun geofenceExistsMessage(geofenceFeature: GeofenceFeature): String {
        var message = ""
        if (geofenceFeature.geofence != null) {
            if (geofenceFeature is Map) {
                message = getString(R.string.geofence_already_exists_for_map)
            } else if (geofenceFeature is PlacemarkFolder) {
                message = getString(R.string.geofence_already_exists_for_layer)
            } else {
                message = getString(R.string.geofence_already_exists_for_feature)
            }
        }
        return message
    }

    /**
     * Recursively adds sorted map folders and maps under parentNode; the list is sorted in place,
     * folders become expanded, non-clickable nodes and maps become clickable leaves, and items of
     * any other type are skipped.
     */
    private fun addFolderNodes(depth: Int, folderItems: MutableList<FolderItem>, parentNode: TreeNode) {
        Collections.sort(folderItems, FolderItemAdapterComparator())
        for (item in folderItems) {
            if (item is MapFolder) {
                val mapFolder = item
                val folderNode = TreeNode(mapFolder)
                folderNode.setLevel(depth)
                // A folder is attached only if some descendant passes the current filters, so
                // empty branches never reach the tree.
                if (!hasNoVisibleChildren(Collections.singletonList(mapFolder))) {
                    parentNode.addChild(folderNode)
                    val mapChildren = mapFolder.getFolderItemsByType(EnumSet.of(Folder.EFilterFlag.ignoreHiddenMaps))
                    val list = ArrayList<FolderItem>()
                    list.addAll(mapChildren.mMapFolders)
                    // In map mode only SHOW_MAPS_FLAG is set, so this adds only the folder's
                    // custom and store maps next to its subfolders.
                    addFilteredItems(list, mapChildren)

                    // Recurse only when the folder has children to show; the expanded state makes
                    // them visible at first display.
                    if (list.size > 0) {
                        folderNode.expand()
                        addFolderNodes(depth + 1, list, folderNode)
                    }
                }
            } else if (item is Map) {
                val mapNode = TreeNode(item)
                mapNode.setLevel(depth)
                parentNode.addChild(mapNode)
                mapNode.setItemClickEnable(true)
            }
        }
    }

    /**
     * Picks the top-level layers, either every root layer or those of the selected maps, and
     * builds the layer tree at depth 0.
     */
    private fun loadRootNodes() {
        if (rootNode == null) {
            return
        }


        val layerNodeList = ArrayList<FolderItem>()

        // If no maps are selected show all root layers.
        if (selectedMaps.size == 0) {
            layerNodeList.addAll(PlacemarkFolder.getAllRootLayers())
        } else {
            for (map in selectedMaps) {
                val layerNodes = MapLayer.getLayersForMap(map)
                // A map with no layers yields null here and adds nothing.
                if (layerNodes != null) {
                    layerNodeList.addAll(layerNodes)
                }
            }
        }

        addLayerNodes(0, layerNodeList, rootNode)
    }

    /**
     * Same pattern as addFolderNodes for layers: sorted in place, recursive, and with folders
     * expanded when they have children.
     */
    private fun addLayerNodes(depth: Int, folderItems: MutableList<FolderItem>, parentNode: TreeNode) {
        Collections.sort(folderItems, FolderItemAdapterComparator())

        for (item in folderItems) {
            if (item is PlacemarkFolder) {
                val placemarkFolder = item
                val folderNode = TreeNode(placemarkFolder)
                folderNode.setLevel(depth)
                // In layer mode a layer is listed even when it has no visible children, so empty
                // layers can still be chosen.
                if (!hasNoVisibleChildren(Collections.singletonList(placemarkFolder)) || isShowLayers) {
                    parentNode.addChild(folderNode)
                    val folderChildren = placemarkFolder.getLayerFeaturesByType(false)
                    val list = ArrayList<FolderItem>()
                    list.addAll(folderChildren.mPlacemarkFolders)
                    addFilteredItems(list, folderChildren)

                    if (list.size > 0) {
                        folderNode.expand()
                        addLayerNodes(depth + 1, list, folderNode)
                    }
                }
            } else if (item is MapFeature) {
                val featureNode = TreeNode(item)
                featureNode.setLevel(depth)
                parentNode.addChild(featureNode)
                featureNode.setItemClickEnable(true)
            }
        }
    }

    /**
     * Appends the leaf lists that the SHOW flags ask for, after the subfolders the caller has
     * already added.
     */
    private fun addFilteredItems(folderItems: ArrayList<FolderItem>, folderItemsByType: Folder.FolderItemsByType) {
        if (isShowPlacemarks) {
            folderItems.addAll(folderItemsByType.mPlacemarks)
        }
        if (isShowLines) {
            folderItems.addAll(folderItemsByType.mLines)
        }
        // Example: flags 0x6 (lines and tracks) add only mLines, while flags 0x4 (tracks only) add
        // mTracks.
        if (isShowTracks && !isShowLines) {
            //	 The line list will have tracks in it, if the layer has lines selected, so don't add them twice.
            folderItems.addAll(folderItemsByType.mTracks)
        }
        if (isShowAreas) {
            folderItems.addAll(folderItemsByType.mPolygons)
        }
        // Custom maps come before store maps, but the caller sorts by title afterwards, so this
        // order does not reach the tree.
        if (isShowMaps) {
            folderItems.addAll(folderItemsByType.mCustomMaps)
            folderItems.addAll(folderItemsByType.mStoreMaps)
        }
    }

    /**
     * Returns false at the first child that would be displayed, checking nested folders
     * depth-first; an empty list, or folders with no matching descendants, give true.
     */
    private fun hasNoVisibleChildren(folders: List<Folder>): Boolean {
        for (folder in folders) {
            val children = FolderChild.getChildItemsForFolder(folder.folderId)
            for (child in children) {
                var addCheck = false
                when (child.type) {
                    FolderItem.EFolderItemType.eFolderItemPlacemark ->
                        // If a valid marker can be found for showing placemarks, a display is true.
                        addCheck = isShowPlacemarks || isShowLayers
                    FolderItem.EFolderItemType.eFolderItemLine ->
                        // If a valid marker can be found for showing lines or tracks, a display is true.
                        addCheck = isShowLines || isShowTracks || isShowLayers
                    FolderItem.EFolderItemType.eFolderItemPolygon ->
                        // If a valid marker can be found for showing areas, a display is true.
                        addCheck = isShowAreas || isShowLayers
                    // Map children count only in map mode; an empty subfolder never counts, even
                    // in layer mode.
                    FolderItem.EFolderItemType.eFolderItemMap ->
                        addCheck = isShowMaps
                    FolderItem.EFolderItemType.eFolderItemPlacemarkFolder, FolderItem.EFolderItemType.eFolderItemMapFolder -> {
                        // The cast relies on folder-type children holding a Folder as their item.
                        val folderItem = child.folderItem as Folder
                        addCheck = !hasNoVisibleChildren(listOf(folderItem))
                    }
                    else -> {}
                }

                if (addCheck) {
                    // Once we find a node item that should be displayed exit the loop.
                    return false
                }
            }
        }
        // No valid feature was found.
        return true
    }

    /**
     * Finishes the activity without touching the result, so whatever result was last set is
     * delivered.
     */
    fun onBack() {
        activity?.finish()
    }

    /**
     * Checks run in order: any geometry feature, then a map, then a layer (accepted only in layer
     * mode); an accepted node becomes a single (id, type) pair and ends the activity, while
     * anything else leaves the activity open.
     */
    private fun itemClicked(treeNode: TreeNode) {
        // A node with no value is ignored.
        val selectedFeature = treeNode.value ?: return

        // See if the clicked item is a valid select item based on the rules passed in from the other activity.
        // Special case, this can be a map or layer.
        var isSelectionItem = true

        val selectedItems = SelectFeatureResults()

        if (selectedFeature is FolderItem && selectedFeature is GeometryFeature) {
            selectedItems.
                addSelectedItem(
                    Pair(selectedFeature.geometryFeatureId,
                         selectedFeature.getFolderItemType()))
        } else if (selectedFeature is FolderItem && selectedFeature is Map) {
            selectedItems.
                addSelectedItem(
                    Pair(selectedFeature.mapId,
                         selectedFeature.getFolderItemType()))
        } else if (selectedFeature is PlacemarkFolder && isShowLayers) {
            selectedItems.
                addSelectedItem(
                    Pair(selectedFeature.folderId,
                         selectedFeature.getFolderItemType()))
        } else {
            isSelectionItem = false
        }

        if (isSelectionItem) {
            val resultIntent = Intent()

            // Add the selected items to the intent
            resultIntent.putExtra(SELECTED_ITEMS_LIST, selectedItems)

            // The result must be set before finish so the caller receives RESULT_OK with the
            // selection.
            activity?.setResult(AppCompatActivity.RESULT_OK, resultIntent)
            activity?.finish()
        }
    }

    /**
     * An empty string means the node may be chosen; any other string is the reason it may not. For
     * maps the first failing check wins: boundary, then inactive, then existing geofence.
     */
    private fun itemValidityCheck(treeNode: TreeNode): String {
        // See if the item we are hovering over in the expansion list is a valid select item
        // for this activity, if it is return the empty string "" otherwise return a reason for
        // the failure.

        val selectedFeature = treeNode.value
        if (selectedFeature != null) {
            if (selectedFeature is GeometryFeature) {
                val geometryFeature = selectedFeature as GeometryFeature?
                if (isValidateDoesNotHaveGeofence) {
                    // Geometry features are checked only for an existing geofence, and the cast
                    // requires them to implement GeofenceFeature.
                    return geofenceExistsMessage(geometryFeature as GeofenceFeature)
                }
            } else if (selectedFeature is Map) {
                val map = selectedFeature as Map?
                var message = ""

                if (validateFlags and VALIDATE_MAP_CORNERS_FLAG == VALIDATE_MAP_CORNERS_FLAG) {
                    message = getString(R.string.could_not_find_map_boundary)
                    val mapGeometry = MapGeometry.getInstance().getGeometryForMap(map)
                    // All four corners are required; for example, a map whose geometry lacks
                    // upperLeft returns the boundary message even if it is active.
                    if (mapGeometry == null || mapGeometry.lowerLeft == null || mapGeometry.lowerRight == null || mapGeometry.upperRight == null || mapGeometry.upperLeft == null) {
                        return message
                    } else {
                        // Clearing the message lets the inactive and geofence checks below run.
                        message = ""
                    }
                }

                // If the map isn't active display the "Inactive" label
                if (message.isEmpty()) {
                    // Runs whenever the corner check passed or was not requested.
                    if (!ActiveMap.isActive(map)) {
                        message = getString(R.string.inactive)
                    }
                }

                // If the map already has a geofence display the existing string
                if (message.isEmpty()) {
                    if (isValidateDoesNotHaveGeofence) {
                        message = geofenceExistsMessage(map as GeofenceFeature)
                    }
                }

                return message
            } else if (selectedFeature is PlacemarkFolder) {
                // Layers are checked only for an existing geofence; other node types are always
                // valid.
                if (isValidateDoesNotHaveGeofence) {
                    return geofenceExistsMessage(selectedFeature as GeofenceFeature)
                }
            }
        }

        return ""
    }

    /**
     * Only delegates; the tree view is rebuilt on each onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Result extra key under which itemClicked stores the SelectFeatureResults.
         */
        const val SELECTED_ITEMS_LIST = "SELECTED_ITEMS_LIST"

        /**
         * Only the presence of these keys is tested with containsKey, so the values passed with
         * them are ignored.
         */
        const val SELECT_ALL_FEATURE_TYPES = "SELECT_ALL_FEATURE_TYPES"
        const val SELECT_AREAS = "SELECT_AREAS"
        const val SELECT_LAYERS = "SELECT_LAYERS"
        const val SELECT_LINES = "SELECT_LINES"
        const val SELECT_MAPS = "SELECT_MAPS"
        const val SELECT_PLACEMARKS = "SELECT_PLACEMARKS"
        const val SELECT_TRACKS = "SELECT_TRACKS"
        /**
         * Single-bit values from 0x1 to 0x20, so any mix of feature types fits in
         * featureTypeFlags.
         */
        const val SHOW_AREAS_FLAG = 0x8
        const val SHOW_LAYERS_FLAG = 0x20
        const val SHOW_LINES_FLAG = 0x2
        const val SHOW_MAPS_FLAG = 0x10

        const val SHOW_PLACEMARKS_FLAG = 0x1
        const val SHOW_TRACKS_FLAG = 0x4

        const val VALIDATE_DOES_NOT_HAVE_GEOFENCE = "VALIDATE_DOES_NOT_HAVE_GEOFENCE"
        const val VALIDATE_IS_ON_MAP = "VALIDATE_IS_ON_MAP"
        const val VALIDATE_MAP_CORNERS = "VALIDATE_MAP_CORNERS"
        /**
         * These bits live in validateFlags, so sharing the value 0x4 with SHOW_TRACKS_FLAG causes
         * no clash.
         */
        const val VALIDATE_DOES_NOT_HAVE_GEOFENCE_FLAG = 0x4
        const val VALIDATE_IS_ON_MAP_FLAG = 0x2
        const val VALIDATE_MAP_CORNERS_FLAG = 0x1
    }
}
