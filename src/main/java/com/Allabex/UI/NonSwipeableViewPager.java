package com.Allabex.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager derivation that does not respond to swipe actions; touch events
 * are answered with an internal state that is never set.
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * Never changes, so both touch handlers always return false.
     */
    private boolean swipeLocked = false;

    public NonSwipeableViewPager(final Context context) {
        super(context);
    }

    public NonSwipeableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Touches are never consumed, so swiping does nothing and pages change only from code.
        return swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Never intercepting lets child views receive their own touch events.
        return swipeLocked;
    }
}
