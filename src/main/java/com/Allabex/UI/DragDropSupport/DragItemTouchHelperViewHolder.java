/*
 * Lets a list item's view holder react when a drag starts and ends.
 */
package com.Allabex.UI.DragDropSupport;

public interface DragItemTouchHelperViewHolder
{
  void onItemDragStarted();
  void onItemDragReleased();
}
