package com.Allabex.Features.Layers.LinkLayer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.tree.view.TreeNode;
import tree.binder.CheckableNodeViewBinder;

import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.TintUtilities;

import java.util.List;

/**
 * Viewbinder for displaying layer linking information.
 *
 * This class displays the hierarchy of the user's layers along with the linkage information,
 * which is the map(s) that the layer is linked to.
 */
class LinkLayerViewBinder extends CheckableNodeViewBinder {

    /**
     * Each binder keeps its own references to the row's views, looked up once in the constructor
     * and reused on every bind.
     */
    private TextView titleView;
    private ImageView expandButton;
    private RelativeLayout itemView;
    private TextView linkageText;
    private TextView featuresText;
    private ImageView iconView;
    private Context context;

    private lib.tree.view.TreeViewAdapter selectionListener;

    /**
     * selectionListener may be null; selection changes are then not passed on to ancestors.
     */
    LinkLayerViewBinder(View view, Context context, lib.tree.view.TreeViewAdapter selectionListener) {
        super(view);

        // Retrieve the UI elements for this node.
        titleView = view.findViewById(R.id.title);
        expandButton = view.findViewById(R.id.expand_button);
        itemView = view.findViewById(R.id.layer_item_view);
        linkageText = view.findViewById(R.id.linkage_text);
        featuresText = view.findViewById(R.id.features_text);
        iconView = view.findViewById(R.id.icon);

        this.context = context;
        this.selectionListener = selectionListener;
    }

    @Override
    public void bindView(TreeNode node) {

        // Get the node data.
        Object data = node.value;

        // Rows whose data is not LinkLayersData are left showing whatever was bound to them
        // before.
        if (data instanceof LinkLayersFragment.LinkLayersData) {

            LinkLayersFragment.LinkLayersData layerData = (LinkLayersFragment.LinkLayersData) data;
            PlacemarkFolder folder = layerData.folder;

            // Update the text fields
            titleView.setText(folder.getTitle());

            // Set the icon
            iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.layer, context));

            // Only show the expand button for nodes with children.
            if (node.getChildren().size() > 0) {
                expandButton.setVisibility(ImageView.VISIBLE);
                // The static rotation matches the end angles animated in onNodeToggled: 90 when
                // node.expanded is true, otherwise 0.
                expandButton.setRotation(node.expanded ? 90.0f : 0.0f);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so titles at the same depth
                // stay aligned.
                expandButton.setVisibility(ImageView.INVISIBLE);
            }

            // Update the indentation based on the node depth.
            Resources resources = context.getResources();
            // node.level is set to the layer level in addLayerNodes. For example, a 16 px margin at
            // level 2 gives a 32 px left margin.
            int pixels = resources.getDimensionPixelSize(R.dimen.activity_margin_padding) * node.level;

            RelativeLayout.MarginLayoutParams layoutParams = (RelativeLayout.MarginLayoutParams)itemView.getLayoutParams();
            layoutParams.leftMargin = pixels;

            // Add the linkage text.
            String linkage = folder.getAttachedMapsList(context);
            // An empty map list shows the "not linked" text instead of a blank line.
            String text = linkage.isEmpty() ?
                    context.getString(R.string.not_linked_to_any_map) : linkage;
            linkageText.setText(text);

            // Add the features text.
            String description = folder.getContentsDescription(context);
            featuresText.setText(description);
        }
    }

    /**
     * Animates to the same angles that bindView sets without animation.
     */
    @Override
    public void onNodeToggled(TreeNode node, boolean expanded) {
        if (expanded){
            expandButton.animate().rotation(90.0f).setDuration(300).start();
        } else {
            expandButton.animate().rotation(0.0f).setDuration(300).start();
        }
    }

    @Override
    public void onNodeSelectedChanged(TreeNode node, boolean selected) {
        super.onNodeSelectedChanged(node, selected);

        // If this node isn't at the root then propagate the selection up to its ancestors.
        TreeNode parent = node.parent;
        // The walk stops at the first ancestor at level 0. Root rows and a null listener pass
        // nothing upward.
        while (parent != null && node.level > 0 && selectionListener != null) {

            // Set the parent to the same checked state
            selectionListener.selectNode(selected, parent);

            // If the parent isn't at the root, also set the parent's siblings to the same checked state.
            if (parent.level > 0) {

                // parent.parent.getChildren() are the children of the grandparent, so parent itself is in this
                // list and receives the value a second time.
                List<TreeNode> children = parent.parent.getChildren();
                for(TreeNode child : children) {
                    selectionListener.selectNode(selected, child);
                }
            }

            // Move up one level and repeat, so every ancestor below the root receives the same
            // selected value.
            node = parent;
            parent = node.parent;
        }
    }

    @Override
    public int getCheckableViewId() {
        return R.id.layer_linked_checkbox;
    }

    @Override
    public int getLayoutId() {
        return R.layout.link_layer_item;
    }
}
