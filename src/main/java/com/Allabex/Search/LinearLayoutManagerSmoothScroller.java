/*
 * Smooth scrolls in this layout manager end with the target item aligned to the start of the list,
 * not to whichever edge is nearest. smoothScrollToPosition builds an inner LinearSmoothScroller
 * for each call, and that scroller asks the enclosing manager for the scroll direction. The
 * no-orientation constructor lays items out vertically and not reversed.
 */
package com.Allabex.Search;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class LinearLayoutManagerSmoothScroller extends LinearLayoutManager
{
    public LinearLayoutManagerSmoothScroller(Context context)
    {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    public LinearLayoutManagerSmoothScroller(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        TopSnappedSmoothScroller topSnappedSmoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        topSnappedSmoothScroller.setTargetPosition(position);
        startSmoothScroll(topSnappedSmoothScroller);
    }

    class TopSnappedSmoothScroller extends LinearSmoothScroller
    {
        public TopSnappedSmoothScroller(Context context)
        {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition)
        {
            // Uses the outer manager's vector, which is derived from where the target sits
            // relative to the first laid-out child and from the orientation.
            return LinearLayoutManagerSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        public int getVerticalSnapPreference()
        {
            // Even a target that is already partly visible is scrolled until its top edge meets
            // the top of the list.
            return SNAP_TO_START;
        }
    }

}
