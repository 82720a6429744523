// Stand-in for the TreeView library's TreeNode (lib.tree.view): the tree model that the project's
// copy under tree/ (binders, TreeNodeHelper) and the app's tree screens use: a value, a level,
// a parent, children, and the expanded and selected states.
package lib.tree.view;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
  public int level;
  public Object value;
  public TreeNode parent;
  public boolean expanded;
  public boolean selected;

  private final List<TreeNode> children = new ArrayList<>();
  private boolean itemClickEnable = true;

  public TreeNode(Object value) {
    this.value = value;
  }

  /** The invisible node above the top level; its children are the rows of level 0. */
  public static TreeNode root() {
    TreeNode root = new TreeNode(null);
    root.level = -1;
    root.expanded = true;
    return root;
  }

  public void addChild(TreeNode treeNode) {
    if (treeNode == null) {
      return;
    }
    treeNode.parent = this;
    children.add(treeNode);
  }

  public List<TreeNode> getChildren() {
    return children;
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }

  public TreeNode getParent() {
    return parent;
  }

  public boolean isRoot() {
    return parent == null;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  /** Shows this node's children when the tree is laid out. */
  public void expand() {
    expanded = true;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isItemClickEnable() {
    return itemClickEnable;
  }

  /** Whether a click on the row itself expands or collapses the node. */
  public void setItemClickEnable(boolean itemClickEnable) {
    this.itemClickEnable = itemClickEnable;
  }
}
