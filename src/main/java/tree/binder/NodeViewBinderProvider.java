package tree.binder;

import android.view.View;

/**
 * Simple adapter to map a view from the TreeView to a NodeViewBinder.
 */
public abstract class NodeViewBinderProvider {
  /**
   * Return the instantiated ViewBinder.
   *
   * @param view     Either the new inflated View or an existing View
   * @param viewType The viewType depending on the layout of the node
   * @return Return a binder with a view inside.
   */
  public abstract NodeViewBinder getNodeViewBinder(View view, int viewType);
}
