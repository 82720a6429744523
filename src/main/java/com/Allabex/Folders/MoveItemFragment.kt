/*
 * Shows a tree of destination folders so the items chosen in the hosting activity can be moved
 * into one of them. The tree holds either placemark folders (layers) or map list folders.
 * onCreateView reads the selected items and options from the activity's intent extras, picks a
 * root, and fills the tree through buildNode and addNodes, which leave out selected folders and
 * tag each node with a move-blocked reason. The view factory receives itemClicked, which can ask
 * whether to restyle features and then calls moveItems to move, notify and finish the activity.
 * selectedItems, hasFeatureItems and rootFolderId are set in onCreateView and read by every later
 * step.
 */
package com.Allabex.Folders

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import lib.tree.view.TreeNode
import lib.tree.view.TreeView
import com.Allabex.AllabexMaps
import com.Allabex.Analytics.AnalyticEvents
import com.Allabex.R
import com.Allabex.Folders.FolderItem.EFolderItemType
import com.Allabex.Model.DatabaseHelper
import com.Allabex.Model.Folder
import com.Allabex.Model.FolderChild
import com.Allabex.Model.Map
import com.Allabex.Model.MapCollections
import com.Allabex.Model.MapFolder
import com.Allabex.Model.MapLayer
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.UI.DividerItemDecoration
import java.util.ArrayList
import java.util.UUID

class MoveItemFragment : Fragment() {
    private val TAG = "MoveItem"
    private lateinit var rootFolder:Folder
    /**
     * Each pair is an item id and its type, and the list stays empty when no extras arrive.
     * getSourceParentId looks only at the first pair, so that item's parent stands in as the
     * source parent of the whole selection.
     */
    private var selectedItems: List<Pair<UUID, EFolderItemType>> = ArrayList()
    /**
     * Only eFolderItemPlacemarkFolder switches the tree to placemark folders; any other value,
     * including this default, builds the map list tree.
     */
    private var itemType = EFolderItemType.eFolderItemMapFolder
    /**
     * Invisible top of the TreeView; in the placemark case an explicit root-layer node is hung
     * below it.
     */
    private var treeRoot : TreeNode = TreeNode.root()

    /**
     * In the placemark case this is a Map id whose layers, or those of every map in its
     * collection, are listed. Choosing a root folder as the destination resolves to this id.
     */
    private var rootFolderId : UUID? = null
    
    private var hasFeatureItems = false
    
    /**
     * Value stored in each TreeNode, pairing the folder with the reason, if any, that a move into
     * it is refused.
     */
    data class FolderAndStatus(val mFolder : Folder, val mMoveBlockedReason : PlacemarkFolder.ELayerMoveBlockedReason)

    companion object {
        // These can be passed in an info object in the start intent
        const val SELECTED_ITEMS_BUNDLE_KEY = "com.Allabex.Folders.SELECTED_ITEMS"
        const val ROOT_FOLDER_ID = "com.Allabex.Folders.rootFolderId"
        const val FOLDER_TYPE = "com.Allabex.Folders.folderType"
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.move_item_fragment, container, false)
        setHasOptionsMenu(true)

        // Options come from the activity's intent, not from fragment arguments.
        val bundle = activity?.intent?.extras
        
        if (bundle != null) {
            bundle.getParcelable<FolderItemInfo>(SELECTED_ITEMS_BUNDLE_KEY)?.let {
                selectedItems = it.allItems
            }

            // The flag ends true exactly when any selected item is a feature: [folder, placemark]
            // sets false then true, and [placemark, folder] sets true and breaks.
            for (selectedItem in selectedItems) {
                when (selectedItem.second) {
                    EFolderItemType.eFolderItemPlacemark,
                    EFolderItemType.eFolderItemLine,
                    EFolderItemType.eFolderItemPolygon -> {
                        hasFeatureItems = true
                        break
                    }
                    else -> hasFeatureItems = false
                }
            }

            if (bundle.containsKey(FOLDER_TYPE))
                itemType = (bundle.getSerializable(FOLDER_TYPE) as EFolderItemType)

            // Absent key leaves null, which later means "no specific map" for layers and "top
            // level" for destinations.
            rootFolderId = if (bundle.containsKey(ROOT_FOLDER_ID))
                (bundle[ROOT_FOLDER_ID] as UUID)
            else null
        }

        rootFolder = if (itemType ==  EFolderItemType.eFolderItemPlacemarkFolder)
            PlacemarkFolder(getString(R.string.root_layer)).apply { isRoot = true }
        else
            MapFolder.getMapListRootFolder()

        if (rootView != null) {
            val layout = rootView.findViewById<View>(R.id.container) as? RelativeLayout
            
            // Placemark trees get a visible root-layer node so features or layers can be dropped
            // at the top level.
            if (rootFolder.isRoot && rootFolder is PlacemarkFolder) {
                // if the root folder is a placemark folder, add an implicit
                // root tree node above the layers
                val rootNode = buildNode(rootFolder, 0, treeRoot)
                if (rootNode != null) {
                    if (rootFolderId != null) {
                        val parentAsMap = DatabaseHelper.getForId(Map::class.java, rootFolderId)
                        if (parentAsMap == null) {
                            Log.e(TAG, "updateAdapter: could not find map for id")
                        }
                        else {
                            // Collections contribute every member map's layers; when the map is
                            // not a collection (null result) only its own layers are used.
                            val allMaps = MapCollections.mapsInCollection(parentAsMap)
                            val allLayers = ArrayList<PlacemarkFolder>()
                            if (allMaps != null) {
                                for (aMap in allMaps) {
                                    val layers = MapLayer.getLayersForMap(aMap.mapId)
                                    if (layers != null) {
                                        allLayers.addAll(layers)
                                    }
                                }
                            } else {
                                val layers = MapLayer.getLayersForMap(parentAsMap)
                                if (layers != null) {
                                    allLayers.addAll(layers)
                                }
                            }
                            // Layers are attached under the root-layer node but still at level 0,
                            // the same level as that node.
                            addTopLevelNodes(allLayers, rootNode)
                        }
                    }
                    else {
                        // Without a map id every root layer is offered.
                        val allRootLayers = PlacemarkFolder.getAllRootLayers()
                        if (allRootLayers != null) {
                            addTopLevelNodes(allRootLayers, rootNode)
                        }
                    }
                }
            } else {
                // the root is a map list folder. always tree root is our implicit root.
                val aList : MutableList<Any> = ArrayList()
                aList.add(rootFolder)
                addTopLevelNodes(aList, treeRoot)
            }
            
            // With no context the tree view is never built or added.
            context?.let {
                val treeView = TreeView(treeRoot, it, MoveItemViewFactory(it, ::itemClicked))
                val builtView = treeView.view as RecyclerView
                builtView.addItemDecoration(DividerItemDecoration(activity, 1))
                builtView.layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                layout?.addView(builtView)
            }
        }
        return rootView
    }

    /**
     * Matches by id only, ignoring type, and keeps scanning after a hit.
     */
    private fun isFolderSelected(folder: Folder) : Boolean {
        var selected = false
        for (selectedItem in selectedItems) {
            if (folder.folderId == selectedItem.first)
                selected = true
        }

        return selected
    }

    private fun addTopLevelNodes(resultsList: List<Any>, rootNode: TreeNode) {
        addNodes(0, resultsList, rootNode)
    }

    /**
     * Each entry becomes a sibling at the given level under rootNode, recursing through buildNode.
     */
    private fun addNodes(level: Int, resultsList: List<Any>, rootNode: TreeNode) {
        for (result in resultsList) {
            buildNode(result, level, rootNode)
        }
    }

    /**
     * Accepts either a FolderChild, using its folderItem, or a Folder directly. A selected folder
     * is skipped with its whole subtree, so an item can never be moved into itself or its
     * descendants, and null is returned. Every attached node expands its parent, and children
     * fetched for the folder's id and type are added one level deeper.
     */
    private fun buildNode(result : Any, level : Int, rootNode: TreeNode) : TreeNode? {
        var aFolder : Folder = if (result is FolderChild) {
            result.folderItem as Folder
        } else {
            result as Folder
        }

        var treeNode : TreeNode? = null

        // don't add a node which we're moving
        if (!isFolderSelected(aFolder)) {
            val moveBlocked = getMoveBlockedReason(aFolder)
            val nodeVal = FolderAndStatus(aFolder, moveBlocked)
            treeNode = TreeNode(nodeVal)
            // set the node's level, attach it and refresh the parent
            treeNode.setLevel(level)
            rootNode.addChild(treeNode)
            rootNode.expand()
            val children = FolderChild.getChildrenForFolderOfType(aFolder.folderId, aFolder.folderItemType)
            if (children != null) {
                addNodes(level + 1, children, treeNode)
            }
        }

        return treeNode
    }

    /**
     * Placemark folders check each selected item in order. Features aimed at the root are invalid,
     * and placemark-folder items are judged by shouldAllowLayerMove against this folder's id, or
     * null for the root. Other item types keep the previous result. The loop stops at the first
     * refusal. A map folder is refused only when it is the selection's current parent, and every
     * other folder is allowed.
     */
    private fun getMoveBlockedReason(folder : Folder) : PlacemarkFolder.ELayerMoveBlockedReason {
        var moveBlocked = PlacemarkFolder.ELayerMoveBlockedReason.eAllowed
        if (folder is PlacemarkFolder) {
            var uuid : UUID? = null
            if (!folder.isRoot) {
                uuid = folder.folderId
            }
            // move blocked determination method: stop at the first
            // selected item that can't be moved here.
            for (item in selectedItems) {
                if (hasFeatureItems && folder.isRoot)
                    moveBlocked = PlacemarkFolder.ELayerMoveBlockedReason.eInvalidDestination
                else if (item.second == EFolderItemType.eFolderItemPlacemarkFolder)
                    moveBlocked = PlacemarkFolder.shouldAllowLayerMove(item.first, uuid)

                if (moveBlocked != PlacemarkFolder.ELayerMoveBlockedReason.eAllowed)
                    break
            }
        }
        else if (folder is MapFolder) {
            val origParentId = getSourceParentId()
            if (origParentId != null && folder.folderId == origParentId)
                moveBlocked = PlacemarkFolder.ELayerMoveBlockedReason.eBlockedSameDestination
        }

        return moveBlocked
    }

    /**
     * Returns null when the first selected item has no FolderChild record or that record has no
     * parent.
     */
    private fun getSourceParentId() : UUID? {
        var sourceParent : UUID? = null
        val sourceFolderChild = DatabaseHelper.getForId(FolderChild::class.java, selectedItems[0].first)
        if (sourceFolderChild != null) {
            sourceParent = sourceFolderChild.parentFolderId
        }
        return sourceParent
    }

    /**
     * Moves each selected item except one whose id equals the destination. A root destination is
     * translated first: the placemark root becomes null and the map list root becomes
     * rootFolderId. For example, moving a layer to the root-layer node passes null as
     * destFolderId.
     */
    internal fun moveItems(folder: Folder, restyleItems : Boolean) {
        
        var containsMap = false
        for (selectedItem in selectedItems) {
            var destFolderId = folder.folderId
            
            if (selectedItem.second == EFolderItemType.eFolderItemMap || selectedItem.second == EFolderItemType.eFolderItemMapFolder) {
                containsMap = true
            }
             // don't move into yourself!
            if (selectedItem.first != destFolderId) {
                // we can only select a placemark folder as our root:
                // the implicit root of the placemark folder tree.
                // so if the folder is the implicit root, set dest id to
                // the correct root.
                // implicit root id is null for placemark folders.
                // current root id is null for all root folder list.
                if (folder.isRoot) {
                    destFolderId = if (folder is PlacemarkFolder) {
                        null
                    } else {
                        rootFolderId
                    }
                }
                
                FolderChild.moveItem(selectedItem.first, destFolderId, selectedItem.second, restyleItems)
            }
        }
        
        // Any map or map folder in the selection reports analytics instead of broadcasting, even
        // if features were also selected.
        if (containsMap) {
            AnalyticEvents.reportMapListItemMove()
        }
        else {
            // broadcast local intent with feature IDs null to ask all views to update.
            val intent = Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED")
            // Broadcast carries no feature ids so that listeners refresh everything.
            LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(intent)
        }
        
        // Closing the activity ends the move flow on every path through here.
        activity?.finish()
    }

    /**
     * Resolves the destination id the same way moveItems does, then compares it with the source
     * parent. Two nulls also count as the same parent, e.g. a root layer dropped on the root-layer
     * node. Non-root placemark folders ask about restyling only when the destination differs from
     * the parent and something is selected; otherwise nothing moves. Every other destination moves
     * straight away without restyling.
     */
    private fun itemClicked(folderAndReason : FolderAndStatus) {
        val destFolder = folderAndReason.mFolder

        var folderId : UUID? = destFolder.folderId
        if (destFolder.isRoot) {
            folderId = rootFolderId
        }
        val featuresToRoot = destFolder.isRoot && hasFeatureItems

        var selectedIsParent = false
        // early implicit root should pass null too
        if (folderId == null) {
            if (getSourceParentId() == null) {
                selectedIsParent = true
            }
        }
        else {
            selectedIsParent = folderId == getSourceParentId()
        }

        if (destFolder is PlacemarkFolder && !destFolder.isRoot) {
            if (!featuresToRoot && !selectedIsParent && !selectedItems.isEmpty()) {
                val moveDialogBuilder : AlertDialog.Builder

                moveDialogBuilder = AlertDialog.Builder(activity)
                moveDialogBuilder.setTitle(R.string.apply_layer_style_to_moved_features_title)
                moveDialogBuilder.setMessage(R.string.apply_layer_style_to_moved_features_message)
                moveDialogBuilder.setNegativeButton(R.string.no_button_text) { _, _ ->
                    moveItems(destFolder, false)
                }

                moveDialogBuilder.setPositiveButton(R.string.yes_button_text) { _, _ ->
                    moveItems(destFolder, true)
                }

                moveDialogBuilder.show()
            }
        }
        else {
            moveItems(destFolder, false)
        }
    }
    
    /**
     * Only defers to the base class; no fragment state is cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
