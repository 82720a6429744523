/*
 * Subclasses BottomSheetBehavior and answers every touch and nested-scroll callback with false or
 * nothing, so the base class never starts a drag. The state and peek height change only through
 * code.
 */
package com.Allabex.UI;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bottom sheet behaviour that the user can't drag or fling: it takes no touches and no nested
 * scrolls, so the sheet stays in the state and peek height it was given.
 */
public class DisabledBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {

    public DisabledBottomSheetBehaviour() {
        super();
    }

    /**
     * CoordinatorLayout uses this constructor when the behaviour is named in a layout attribute.
     */
    public DisabledBottomSheetBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Returning false leaves the touches to the sheet's own children.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        // Refusing the nested scroll keeps scrolling content inside the sheet from moving the
        // sheet.
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return false;
    }
}
