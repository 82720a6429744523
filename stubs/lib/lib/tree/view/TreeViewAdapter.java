// Stand-in for the TreeView library's TreeViewAdapter (lib.tree.view): lists the visible nodes of
// a TreeNode tree (the children of expanded nodes, depth first), makes a row for each through the
// NodeViewBinderProvider (view type = node level), and handles expand/collapse toggles and the
// checkboxes of CheckableNodeViewBinders.
package lib.tree.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.List;

import tree.binder.CheckableNodeViewBinder;
import tree.binder.NodeViewBinder;
import tree.binder.NodeViewBinderProvider;
import tree.util.TreeNodeHelper;

public class TreeViewAdapter extends RecyclerView.Adapter<NodeViewBinder> {
  private final Context context;
  private final TreeNode root;
  private final NodeViewBinderProvider binderProvider;
  private final List<TreeNode> visibleNodes = new ArrayList<>();
  private final SparseIntArray layoutIds = new SparseIntArray();
  private TreeView treeView;

  public TreeViewAdapter(Context context, TreeNode root, NodeViewBinderProvider binderProvider) {
    this.context = context;
    this.root = root;
    this.binderProvider = binderProvider;
    visibleNodes.addAll(TreeNodeHelper.expandNodes(root, false));
  }

  public void setTreeView(TreeView treeView) {
    this.treeView = treeView;
  }

  @Override
  public int getItemViewType(int position) {
    return visibleNodes.get(position).level;
  }

  @Override
  public int getItemCount() {
    return visibleNodes.size();
  }

  @Override
  public NodeViewBinder onCreateViewHolder(ViewGroup parent, int viewType) {
    int layoutId = layoutIds.get(viewType, 0);
    if (layoutId == 0) {
      // the layout is given by the binder itself: ask one made on an empty view
      layoutId = binderProvider.getNodeViewBinder(new View(context), viewType).getLayoutId();
      layoutIds.put(viewType, layoutId);
    }
    View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
    NodeViewBinder binder = binderProvider.getNodeViewBinder(view, viewType);
    binder.setTreeView(treeView);
    return binder;
  }

  @Override
  public void onBindViewHolder(final NodeViewBinder holder, int position) {
    final TreeNode treeNode = visibleNodes.get(position);
    final View itemView = holder.itemView;

    View toggleView = holder.getToggleTriggerViewId() != 0
        ? itemView.findViewById(holder.getToggleTriggerViewId()) : null;
    if (toggleView != null) {
      toggleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toggle(treeNode, holder);
        }
      });
    } else {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (treeNode.isItemClickEnable()) {
            toggle(treeNode, holder);
          }
        }
      });
    }

    if (holder instanceof CheckableNodeViewBinder) {
      final CheckableNodeViewBinder checkableBinder = (CheckableNodeViewBinder) holder;
      final View checkableView = itemView.findViewById(checkableBinder.getCheckableViewId());
      if (checkableView instanceof Checkable) {
        ((Checkable) checkableView).setChecked(treeNode.selected);
        checkableView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            boolean checked = ((Checkable) checkableView).isChecked();
            selectNode(checked, treeNode);
            for (TreeNode changed : TreeNodeHelper.updateParentSelection(treeNode, checked)) {
              notifyNodeChanged(changed);
            }
            checkableBinder.onNodeSelectedChanged(treeNode, checked);
          }
        });
      }
    }

    holder.bindView(treeNode);
  }

  private void toggle(TreeNode treeNode, NodeViewBinder holder) {
    if (!treeNode.hasChildren()) {
      return;
    }
    boolean expand = !treeNode.expanded;
    if (expand) {
      expandNode(treeNode);
    } else {
      collapseNode(treeNode);
    }
    holder.onNodeToggled(treeNode, expand);
  }

  /** Shows the children of the node (and theirs, where they were left expanded). */
  public void expandNode(TreeNode treeNode) {
    if (treeNode == null || treeNode.expanded) {
      return;
    }
    int index = visibleNodes.indexOf(treeNode);
    if (index < 0 && treeNode != root) {
      // a hidden node only remembers that it is open
      treeNode.expanded = true;
      return;
    }
    List<TreeNode> shown = TreeNodeHelper.expandNodes(treeNode, false);
    visibleNodes.addAll(index + 1, shown);
    notifyItemRangeInserted(index + 1, shown.size());
  }

  /** Hides the descendants of the node. */
  public void collapseNode(TreeNode treeNode) {
    if (treeNode == null || !treeNode.expanded) {
      return;
    }
    List<TreeNode> hidden = TreeNodeHelper.collapseNodes(treeNode, false);
    treeNode.expanded = false;
    int index = visibleNodes.indexOf(treeNode);
    if (index < 0) {
      return;
    }
    visibleNodes.removeAll(hidden);
    notifyItemRangeRemoved(index + 1, hidden.size());
  }

  /** Sets the selected state of the node and of all its descendants, and refreshes their rows. */
  public void selectNode(boolean selected, TreeNode treeNode) {
    if (treeNode == null) {
      return;
    }
    List<TreeNode> changed = TreeNodeHelper.selectNodes(treeNode, selected);
    notifyNodeChanged(treeNode);
    for (TreeNode node : changed) {
      notifyNodeChanged(node);
    }
  }

  private void notifyNodeChanged(TreeNode treeNode) {
    int index = visibleNodes.indexOf(treeNode);
    if (index >= 0) {
      notifyItemChanged(index);
    }
  }
}
