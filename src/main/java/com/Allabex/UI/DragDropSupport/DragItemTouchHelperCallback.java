/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter for vertical drag reordering with swiping
 * off. With long-press drag disabled, a drag begins only when ItemTouchHelper.startDrag is called.
 * Each move is passed on as adapter positions, and view holders implementing
 * DragItemTouchHelperViewHolder hear when a drag starts and when it ends.
 */
package com.Allabex.UI.DragDropSupport;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class DragItemTouchHelperCallback extends ItemTouchHelper.Callback
{
  private final ItemTouchHelperAdapter adapter;

  public DragItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public boolean isLongPressDragEnabled() { return false; }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return false;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
  {
    // Up and down only, with no swipe directions, so items move within a vertical list.
    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    final int swipeFlags = 0;
    return makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    // Returning true tells ItemTouchHelper the move was accepted, so the adapter has to reorder
    // its data to match.
    adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
  {
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
  {
    // We only want the active item to change
    if (viewHolder instanceof DragItemTouchHelperViewHolder)
    {
      DragItemTouchHelperViewHolder itemViewHolder = (DragItemTouchHelperViewHolder) viewHolder;
      if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
      {
        itemViewHolder.onItemDragStarted();
      }
    }

    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
  {
    // super resets the item view first; then the holder is told the drag was released.
    super.clearView(recyclerView, viewHolder);
    if (viewHolder instanceof DragItemTouchHelperViewHolder)
    {
      DragItemTouchHelperViewHolder itemViewHolder = (DragItemTouchHelperViewHolder) viewHolder;
      itemViewHolder.onItemDragReleased();
    }
  }
}
