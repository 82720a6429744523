/*
 * Abstract tree row binder for rows with a selection checkbox. Subclasses give the checkbox's view
 * id and may override the empty callback to react when a node's selected state flips.
 */
package tree.binder;

import android.view.View;

import lib.tree.view.TreeNode;

/**
 * Extends the {@link NodeViewBinder} with a selection checkbox and provides a callback whenever node <br>
 * selection changes.
 */
public abstract class CheckableNodeViewBinder extends NodeViewBinder {
  public CheckableNodeViewBinder(View itemView) {
    super(itemView);
  }

  /**
   * Provide the id of the checkbox inside the TreeView.
   *
   * @return The id of the checkbox inside your layout
   */
  public abstract int getCheckableViewId();

  /**
   * React on selection changes on this node.
   *
   * @param treeNode The current node which was select or not.
   * @param selected The current selection state of the node.
   */
  public void onNodeSelectedChanged(TreeNode treeNode, boolean selected) {
  }
}
