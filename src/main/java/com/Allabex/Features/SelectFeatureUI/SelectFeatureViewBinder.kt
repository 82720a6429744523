/*
 * Fills one row of the select feature tree from its node's value, with separate handling for map
 * folders, placemark folders, map features and maps. Map folder rows can never be picked; for the
 * other types, mValidityCheckCallback decides per node whether the row forwards clicks to
 * mOnClickedListener or shows the returned error with a dimmed icon. bindView sets the expand
 * arrow's starting angle, and onNodeToggled animates it between the two rotation constants. Every
 * row is indented by its tree level at the end of bindView.
 */
package com.Allabex.Features.SelectFeatureUI

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import tree.binder.NodeViewBinder
import lib.tree.view.TreeViewAdapter
import com.Allabex.Model.GeometryFeature
import com.Allabex.Model.Map
import com.Allabex.Model.MapFeature
import com.Allabex.Model.MapFolder
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.R
import com.Allabex.UI.TintUtilities
import com.Allabex.Utilities.ThumbnailManager

/**
 * A Tree Node View Binder that customizes the UI for the Select Feature Activity.
 *
 *
 * @param view The view holding the item layout
 * @param mValidityCheckCallback The callback used to check whether a node is
 * a valid, selectable item; it returns an empty string for a valid node, or
 * the error message to show for an invalid one.
 */
class SelectFeatureViewBinder(val view: View?,
                              private val context: Context?,
                              private val treeConfig: TreeViewAdapter?,
                              private val mOnClickedListener: (lib.tree.view.TreeNode) -> Unit,
                              private val mValidityCheckCallback: (lib.tree.view.TreeNode) -> String) : NodeViewBinder(view) {

    /**
     * Arrow angles are in degrees (0 collapsed, 90 expanded), and the duration is in milliseconds,
     * for the toggle animation.
     */
    companion object {
        const val EXPAND_ANIMATION_DURATION = 300L
        const val COLLAPSED_ROTATION = 0f
        const val EXPANDED_ROTATION = 90f
    }

    /**
     * Looked up once from view; all are nullable, so with a null view every later update is
     * skipped by the safe calls.
     */
    private val titleView: TextView? = view?.findViewById(R.id.title)
    private val expandButton: ImageView? = view?.findViewById(R.id.expand_button)
    private val featureItemLayout: ConstraintLayout? = view?.findViewById(R.id.feature_item_layout)
    private val descriptionView: TextView? = view?.findViewById(R.id.description)
    private val iconView: ImageView? = view?.findViewById(R.id.icon)
    private val selectItemLayout: ConstraintLayout? = view?.findViewById(R.id.select_item_layout)
    private val errorMessageView: TextView? = view?.findViewById(R.id.errorMessage)

    override fun bindView(treeNode: lib.tree.view.TreeNode?) {
        // A null node or a null value binds nothing and leaves the margin untouched.
        if (treeNode == null) return
        val item = treeNode.value ?: return
        // Map folders never call the validity callback: their click is always cleared and the
        // error hidden, and the icon and title are reset to full opacity.
        if (item is MapFolder) {
            when {
                item.isBundle -> iconView?.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.bundle_large, context))
                item.isCollection -> iconView?.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.collection_large, context))
                else -> iconView?.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.folder_large, context))
            }
            titleView?.text = item.title
            // context may be null
            val descriptionString = context?.getString(R.string.subfolder_item_count)
            if (descriptionString != null) {
                // The folder's childCount is the only format argument; with no context the
                // description is hidden instead.
                descriptionView?.text = String.format(descriptionString, item.childCount)
                descriptionView?.visibility = View.VISIBLE
            } else {
                descriptionView?.visibility = View.INVISIBLE
            }
            errorMessageView?.visibility =View.INVISIBLE
            // Setting a click listener, even null, makes a View clickable, so isClickable is
            // turned off afterwards to keep the row from reacting to taps.
            selectItemLayout?.setOnClickListener(null)
            selectItemLayout?.isClickable = false
            iconView?.imageAlpha = 255
            titleView?.alpha = 1.0F
            // The expand button is shown only when hasChildren() is true, and isExpanded decides whether it starts
            // at the expanded angle.
            if (treeNode.hasChildren()) {
                if (treeNode.isExpanded) {
                    expandButton?.rotation = EXPANDED_ROTATION
                }
                expandButton?.visibility = View.VISIBLE
            } else {
                expandButton?.visibility = View.INVISIBLE
            }
        } else if (item is PlacemarkFolder) {
            // Placemark folders can be picked, subject to the callback, and can also hold
            // children.
            iconView?.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.layer, context))
            titleView?.text = item.title
            descriptionView?.text = item.getContentsDescription(context)
            // An empty string means the node may be picked; any other text is shown as the reason
            // it may not.
            val validityError = mValidityCheckCallback(treeNode)
            if (validityError.isEmpty()) {
                selectItemLayout?.setOnClickListener {
                    mOnClickedListener(treeNode)
                }
                errorMessageView?.visibility = View.INVISIBLE
                iconView?.imageAlpha = 255
            } else {
                // this item is disabled
                selectItemLayout?.setOnClickListener(null)
                selectItemLayout?.isClickable = false
                errorMessageView?.visibility = View.VISIBLE
                errorMessageView?.text = validityError
                // 128 out of 255 draws the icon at about half opacity to mark it disabled.
                iconView?.imageAlpha = 128
            }
            // Same arrow handling as map folders.
            if (treeNode.hasChildren()) {
                if (treeNode.isExpanded) {
                    expandButton?.rotation = EXPANDED_ROTATION
                }
                expandButton?.visibility = View.VISIBLE
            } else {
                expandButton?.visibility = View.INVISIBLE
            }

        } else if (item is MapFeature) {
            titleView?.text = item.title
            expandButton?.visibility = View.INVISIBLE
            // A null dateCreated leaves the description empty, but it is still made visible.
            descriptionView?.text = item.dateCreated?.toString()
            descriptionView?.visibility = View.VISIBLE
            // Only geometry features get a thumbnail; other features get no new icon here.
            if (item is GeometryFeature) {
                val thumbnail = ThumbnailManager.instance().getThumbnail(context, item)
                iconView?.setImageBitmap(thumbnail)
            }
            val validityError = mValidityCheckCallback(treeNode)
            if (validityError.isEmpty()) {
                selectItemLayout?.setOnClickListener {
                    mOnClickedListener(treeNode)
                }
                errorMessageView?.visibility = View.INVISIBLE
                iconView?.imageAlpha = 255
            } else {
                // this item is disabled
                errorMessageView?.visibility = View.VISIBLE
                errorMessageView?.text = validityError
                iconView?.imageAlpha = 128
                selectItemLayout?.setOnClickListener(null)
                selectItemLayout?.isClickable = false
            }
        } else if (item is Map) {
            titleView?.text = item.title
            expandButton?.visibility = View.INVISIBLE
            descriptionView?.visibility = View.INVISIBLE
            // Maps fetch their thumbnail without a context, unlike geometry features.
            val thumbnail = ThumbnailManager.instance().getThumbnail(item)
            iconView?.setImageBitmap(thumbnail)
            val validityError = mValidityCheckCallback(treeNode)
            if (validityError.isEmpty()) {
                selectItemLayout?.setOnClickListener {
                    mOnClickedListener(treeNode)
                }
                errorMessageView?.visibility = View.INVISIBLE
                iconView?.imageAlpha = 255
                // Maps also dim the title, to 0.5 when disabled. Map folders reset it to full; the
                // other item types leave title alpha unchanged.
                titleView?.alpha = 1.0F
            } else {
                // this map is disabled
                selectItemLayout?.setOnClickListener(null)
                selectItemLayout?.isClickable = false
                errorMessageView?.visibility = View.VISIBLE
                errorMessageView?.text = validityError
                iconView?.imageAlpha = 128
                titleView?.alpha = 0.5F
            }
        }
        // The left margin grows with treeNode.level. For example, 16 px of padding and a level of 2
        // give a 32 px margin. With no context the margin is not changed.
        val padding = context?.resources?.getDimensionPixelSize(R.dimen.activity_margin_padding)
        if (padding != null) {
            // The margin is written into the layout params the view already holds.
            val layoutParams = featureItemLayout?.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.leftMargin = padding * treeNode.level
        }
    }

    /**
     * Animates from the arrow's current angle, set by bindView, to the target angle over 300 ms.
     */
    override fun onNodeToggled(treeNode: lib.tree.view.TreeNode, expand: Boolean) {
        if (expand) {
            expandButton?.animate()?.rotation(EXPANDED_ROTATION)?.setDuration(EXPAND_ANIMATION_DURATION)?.start()
        } else {
            expandButton?.animate()?.rotation(COLLAPSED_ROTATION)?.setDuration(EXPAND_ANIMATION_DURATION)?.start()
        }
    }

    /**
     * This layout must contain every id looked up in the fields above.
     */
    override fun getLayoutId(): Int {
        return R.layout.select_feature_item
    }
}
