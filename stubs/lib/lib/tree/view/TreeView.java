// Stand-in for the TreeView library's TreeView (lib.tree.view): builds, once, the RecyclerView that
// shows a TreeNode tree through a TreeViewAdapter whose rows are bound by the NodeViewBinders of
// the given provider.
package lib.tree.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import tree.binder.NodeViewBinderProvider;

public class TreeView {
  private final TreeNode root;
  private final Context context;
  private final NodeViewBinderProvider binderProvider;
  private RecyclerView rootView;
  private TreeViewAdapter adapter;

  public TreeView(TreeNode root, Context context, NodeViewBinderProvider binderProvider) {
    this.root = root != null ? root : TreeNode.root();
    this.context = context;
    this.binderProvider = binderProvider;
  }

  /** The tree's view: the same RecyclerView on every call. Its adapter is a {@link TreeViewAdapter}. */
  public View getView() {
    if (rootView == null) {
      rootView = new RecyclerView(context);
      rootView.setMotionEventSplittingEnabled(false);
      rootView.setLayoutManager(new LinearLayoutManager(context));
      adapter = new TreeViewAdapter(context, root, binderProvider);
      adapter.setTreeView(this);
      rootView.setAdapter(adapter);
    }
    return rootView;
  }

  public TreeNode getRoot() {
    return root;
  }

  public TreeViewAdapter getAdapter() {
    getView();
    return adapter;
  }

  public void expandNode(TreeNode treeNode) {
    getAdapter().expandNode(treeNode);
  }

  public void collapseNode(TreeNode treeNode) {
    getAdapter().collapseNode(treeNode);
  }

  public void selectNode(TreeNode treeNode) {
    getAdapter().selectNode(true, treeNode);
  }

  public void deselectNode(TreeNode treeNode) {
    getAdapter().selectNode(false, treeNode);
  }
}
