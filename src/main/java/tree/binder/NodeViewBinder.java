/*
 * Base RecyclerView holder for one tree row. Subclasses supply the row layout and fill it from a
 * TreeNode in bindView. Optional hooks name a view that toggles expansion and react to expand or
 * collapse. The owning TreeView is injected through setTreeView.
 */
package tree.binder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import lib.tree.view.TreeNode;
import lib.tree.view.TreeView;

/**
 * Binds a tree node to its view inside the TreeView. The layout of the view is given
 * by {@link #getLayoutId()}.
 * For nodes with a selection checkbox see {@link CheckableNodeViewBinder}.
 */
public abstract class NodeViewBinder extends RecyclerView.ViewHolder {
  /**
   * Null until setTreeView is called, so it is not available inside the constructor.
   */
  protected TreeView treeView;

  public NodeViewBinder(View itemView) {
    super(itemView);
  }

  /**
   * You need to implement this method to bind the layout items to the view inside of the node.
   *
   * @param treeNode is the node instance with your value and meta information to this node.
   */
  public abstract void bindView(final TreeNode treeNode);

  /**
   * Provides the resource id of the layout item for the node.
   *
   * @return The resource id of the layout item.
   */
  public abstract int getLayoutId();

  /**
   * Provides the id of a custom toggle. If this value is given every click on this view will handle <br>
   * as a toggle click.
   *
   * @return The resource id of the toggle view.
   */
  public int getToggleTriggerViewId() {
    // The default 0 declares no custom toggle view; override to return a real view id.
    return 0;
  }

  /**
   * Handle toggled view. You can rotate icons or something similar depending on the <br>
   * expand status of the node.
   *
   * @param treeNode The treeNode which was touched.
   * @param expand   The current expand state of the node.
   */
  public void onNodeToggled(TreeNode treeNode, boolean expand) {
  }

  /**
   * Register the current TreeView in the NodeViewBinder.
   *
   * @param treeView The TreeView which contains all nodes
   */
  public void setTreeView(TreeView treeView) {
    this.treeView = treeView;
  }
}
