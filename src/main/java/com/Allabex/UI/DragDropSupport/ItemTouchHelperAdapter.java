/*
 * Receives the start and end adapter positions of a dragged item.
 */
package com.Allabex.UI.DragDropSupport;

public interface ItemTouchHelperAdapter
{
  void onItemMove(int fromPosition, int toPosition);
}
