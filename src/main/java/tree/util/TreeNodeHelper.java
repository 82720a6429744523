/*
 * Static helpers that change the expanded and selected flags across a TreeNode subtree. Each
 * returns the affected descendants in depth-first order, so the caller can add them to or remove
 * them from the visible list. updateParentSelection carries selection changes up to ancestors and
 * never modifies a node that has no parent.
 */
package tree.util;

import java.util.ArrayList;
import java.util.List;

import lib.tree.view.TreeNode;

public final class TreeNodeHelper {
  public static List<TreeNode> expandNodes(TreeNode node, boolean recursive) {
    List<TreeNode> expandedNodes = new ArrayList<>();
    if (node == null) {
      return expandedNodes;
    }
    // expand the node itself
    node.expanded = true;
    // check whether we have children
    if (!node.hasChildren()) {
      return expandedNodes;
    }
    // and finally expand children if exists
    for (TreeNode treeNode : node.getChildren()) {
      expandedNodes.add(treeNode);
      // A child's own children are listed only in recursive mode or when that child was already
      // expanded. For example, a non-recursive call on a root with expanded A over B and collapsed
      // C over D returns [A, B, C], and C stays collapsed.
      if (recursive || treeNode.expanded) {
        expandedNodes.addAll(expandNodes(treeNode, recursive));
      }
    }
    return expandedNodes;
  }

  public static List<TreeNode> collapseNodes(TreeNode node, boolean recursive) {
    List<TreeNode> collapsedNodes = new ArrayList<>();
    if (node == null) {
      return collapsedNodes;
    }
    // The node's own flag is cleared only in recursive mode. Expanded children are still walked,
    // so their visible descendants are returned either way.
    if (recursive) {
      node.expanded = false;
    }
    for (TreeNode treeNode : node.getChildren()) {
      collapsedNodes.add(treeNode);
      if (treeNode.expanded) {
        collapsedNodes.addAll(collapseNodes(treeNode, recursive));
      } else {
        if (recursive) {
          // Hidden subtrees are not listed, but in recursive mode every flag inside them is
          // cleared.
          collapseNode(treeNode);
        }
      }
    }
    return collapsedNodes;
  }

  private static void collapseNode(TreeNode node) {
    if (node == null) {
      return;
    }
    node.expanded = false;
    for (TreeNode treeNode : node.getChildren()) {
      collapseNode(treeNode);
    }
  }

  public static List<TreeNode> selectNodes(TreeNode node, boolean recursive) {
    List<TreeNode> selectedNodes = new ArrayList<>();
    if (node == null) {
      return selectedNodes;
    }
    // recursive doubles as the new selection value: true selects and false deselects.
    node.selected = recursive;
    if (!node.hasChildren()) {
      return selectedNodes;
    }
    if (node.expanded) {
      for (TreeNode treeNode : node.getChildren()) {
        selectedNodes.add(treeNode);
        if (treeNode.expanded) {
          selectedNodes.addAll(selectNodes(treeNode, recursive));
        } else {
          selectNode(treeNode, recursive);
        }
      }
    } else {
      // A collapsed node's subtree is updated by selectNode without being listed, since none of it
      // is shown.
      selectNode(node, recursive);
    }
    return selectedNodes;
  }

  private static void selectNode(TreeNode node, boolean recursive) {
    if (node == null) {
      return;
    }
    node.selected = recursive;
    if (node.hasChildren()) {
      for (TreeNode child : node.getChildren()) {
        selectNode(child, recursive);
      }
    }
  }

  public static List<TreeNode> updateParentSelection(TreeNode node, boolean selected) {
    List<TreeNode> result = new ArrayList<>();
    if (node == null) {
      return result;
    }
    TreeNode parent = node.parent;
    // Stops below the root, so a parent with no parent of its own is never changed.
    if (parent == null || parent.parent == null) {
      return result;
    }
    List<TreeNode> brothers = parent.getChildren();
    int brotherSelectedCount = 0;
    for (TreeNode brother : brothers) {
      if (brother.selected) {
        brotherSelectedCount++;
      }
    }
    // Select marks the parent only when every sibling is selected. Deselect clears it only when
    // exactly size-1 are selected, meaning the group was full just before. With 3 siblings, the
    // first deselect leaves 2 and clears the parent; a second leaves 1 and changes nothing.
    if (selected && brotherSelectedCount == brothers.size()) {
      parent.selected = true;
      result.add(parent);
      result.addAll(updateParentSelection(parent, true));
    } else if (!selected && brotherSelectedCount == brothers.size() - 1) {
      parent.selected = false;
      result.add(parent);
      result.addAll(updateParentSelection(parent, false));
    }
    return result;
  }
}
