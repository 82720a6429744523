/*
 * Draws one row of a folder tree and lets the user pick only the rows whose move is allowed. Each
 * tree node holds a MoveItemFragment.FolderAndStatus. bindView reads its folder and blocked reason
 * to set the icon, indent, child count, title and a reason message. A blocked row gets a grey icon
 * and cannot be clicked. Tapping an allowed row's select frame passes its FolderAndStatus to the
 * supplied listener, and onNodeToggled rotates the expand button to match the node's state.
 */
package com.Allabex.Folders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import tree.binder.NodeViewBinder
import com.Allabex.Model.MapFolder
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.R
import com.Allabex.UI.TintUtilities

/**
 * indentLevel times the margin dimension gives the icon's left margin. For example, level 2 with a
 * 16px dimension gives a 32px indent.
 */
class MoveItemViewBinder(
    view: View?, private val indentLevel: Int,
    val mContext: Context,
    private val onSelectionListener: (folderAndStatus: MoveItemFragment.FolderAndStatus) -> (Unit)) :
    NodeViewBinder(view) {

    override fun getLayoutId(): Int {
        return R.layout.move_item_view
    }

    /**
     * Each child view is looked up once from the given view. If that view is null, all of these
     * fields are null and every update below is skipped through the safe calls.
     */
    private val titleView : TextView? = view?.findViewById(R.id.folder_title)
    private val infoView : TextView? = view?.findViewById(R.id.folder_info)
    private val disableReasonView : TextView? = view?.findViewById(R.id.disable_reason)
    private val folderIconView : ImageView? = view?.findViewById(R.id.folder_icon)
    private val expandButton : ImageView? = view?.findViewById(R.id.expand_button)
    private val selectItemFrame : View? = view?.findViewById(R.id.select_item_frame)
    private val marginPadding : Int = mContext.resources.getDimensionPixelSize(R.dimen.activity_margin_padding)

    companion object {
        // The button sits at 0° when collapsed and turns to 90° when expanded, over 300 ms.
        const val COLLAPSE_ROTATION_ANGLE : Float = 0f
        const val EXPAND_ROTATION_ANGLE : Float = 90f
        const val EXPAND_ANIMATION_DURATION : Long = 300L
    }

    /**
     * animate().rotation targets an absolute angle, so a toggle during a running animation turns
     * toward the new angle from wherever the button is.
     */
    override fun onNodeToggled(treeNode: lib.tree.view.TreeNode, expanded: Boolean) {
        if (expanded){
            expandButton?.animate()?.rotation(EXPAND_ROTATION_ANGLE)?.setDuration(EXPAND_ANIMATION_DURATION)?.start()
        } else{
            expandButton?.animate()?.rotation(COLLAPSE_ROTATION_ANGLE)?.setDuration(EXPAND_ANIMATION_DURATION)?.start()
        }
    }

    /**
     * Taps on the expand button, not the whole row, toggle the node.
     */
    override fun getToggleTriggerViewId(): Int {
        return R.id.expand_button
    }

    override fun bindView(treeNode: lib.tree.view.TreeNode?) {
        // A null node leaves the row exactly as it was last bound.
        if (treeNode == null){ return }

        // Every node's value must be a FolderAndStatus; any other value makes this cast throw.
        val folderAndStatus : MoveItemFragment.FolderAndStatus = treeNode.value as MoveItemFragment.FolderAndStatus
        val folder = folderAndStatus.mFolder

        folderIconView?.apply{
            // The checks run in order, so a MapFolder that is both a bundle and a collection shows
            // the bundle icon. Any folder that is not a MapFolder shows the layer icon.
            val iconId = if (folder is MapFolder) {
                when {
                    folder.isBundle -> R.drawable.bundle_large
                    folder.isCollection -> R.drawable.collection_large
                    else -> R.drawable.folder_large
                }
            } else {
                R.drawable.layer
            }
            (folderIconView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = indentLevel * marginPadding
            // Only eAllowed gets the primary tint; every blocked reason draws the same icon in
            // grey.
            setImageDrawable(when(folderAndStatus.mMoveBlockedReason){
                PlacemarkFolder.ELayerMoveBlockedReason.eAllowed -> TintUtilities.getDrawableInPrimaryColor(iconId, mContext)
                else -> TintUtilities.getDrawableInColor(iconId, R.color.AllabexMapsGrey, mContext)
            })
        }

        infoView?.apply {
            visibility = View.VISIBLE
            val count = folder.childCount
            val countStringTemplate = mContext.getString(R.string.subfolder_item_count)
            // The template's format specifier receives the folder's direct child count.
            text = String.format(countStringTemplate, count)
        }

        disableReasonView?.apply {
                if (folderAndStatus.mMoveBlockedReason != PlacemarkFolder.ELayerMoveBlockedReason.eAllowed) {
                    // The eAllowed branch only keeps this when exhaustive; the check above means
                    // it never supplies the shown text.
                    val reasonText = when (folderAndStatus.mMoveBlockedReason) {
                        // A same-destination block uses a layer message for a PlacemarkFolder and
                        // a folder message for anything else.
                        PlacemarkFolder.ELayerMoveBlockedReason.eBlockedSameDestination -> {
                            if (folder is PlacemarkFolder) {
                                mContext.getString(R.string.move_blocked_current_layer)
                            } else {
                                mContext.getString(R.string.move_blocked_current_folder)
                            }
                        }
                        PlacemarkFolder.ELayerMoveBlockedReason.eBlockedDifferentMapLinkage -> {
                            mContext.getString(R.string.move_blocked_different_map_linkage)
                        }
                        PlacemarkFolder.ELayerMoveBlockedReason.eInvalidDestination -> {
                            mContext.getString(R.string.move_blocked_invalid_target)
                        }
                        PlacemarkFolder.ELayerMoveBlockedReason.eAllowed -> ""
                    }
                    visibility = View.VISIBLE
                    text = reasonText
                } else {
                    // GONE removes the line from the layout, so allowed rows take no space for it.
                    visibility = View.GONE
                }
        }

        titleView?.apply {
            // Only a root of the map-folder item type gets the localized root name; any other root
            // shows its own title.
            val folderTitle : String = if (folder.isRoot && folder.folderItemType == FolderItem.EFolderItemType.eFolderItemMapFolder){
                mContext.getString(R.string.root_folder_name)
            } else{ folder.title }
            text = folderTitle
        }

        expandButton?.apply {
            // INVISIBLE still reserves the button's space, so leaf rows and parent rows keep their
            // text aligned.
            visibility = if (treeNode.hasChildren()){
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }

        // The click listener and the node's item click are set together. A blocked row also clears
        // any listener set by an earlier bind, so it cannot fire the selection.
        if (folderAndStatus.mMoveBlockedReason == PlacemarkFolder.ELayerMoveBlockedReason.eAllowed) {
            selectItemFrame?.setOnClickListener {
                onSelectionListener(folderAndStatus)
            }
            treeNode.setItemClickEnable(true)
        } else{
            treeNode.setItemClickEnable(false)
            selectItemFrame?.apply {
                setOnClickListener(null)
            }
        }
    }
}
