/*
 * Lets a caller be asked to begin dragging a given view holder.
 */
package com.Allabex.UI.DragDropSupport;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener
{
  void onStartDrag(RecyclerView.ViewHolder itemViewHolder);
}
