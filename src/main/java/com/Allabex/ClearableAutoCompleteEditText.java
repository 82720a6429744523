/*
 * An auto-complete text field that shows a clear icon on its right side and empties the text when
 * that icon is tapped. The view registers itself as its own touch and focus listener. The
 * overridden setters store a caller's listeners, so touches outside the icon and all focus changes
 * are passed on to them.
 */
package com.Allabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClearableAutoCompleteEditText extends AppCompatAutoCompleteTextView implements View.OnFocusChangeListener, View.OnTouchListener{


    private Drawable clearIcon;
    private OnTouchListener touchListener;
    private OnFocusChangeListener focusListener;



    public ClearableAutoCompleteEditText(Context context) {
        super(context);
        initClearIcon();
    }

    public ClearableAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public ClearableAutoCompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initClearIcon() {
        // Index 2 of the compound drawables is the right-hand one. An icon given in the layout is
        // used; otherwise the built-in drawable is loaded.
        clearIcon = getCompoundDrawables()[2];

        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.content_remove_dark);
        }

        if(clearIcon != null) {
            // setCompoundDrawables needs explicit bounds, so the icon is sized to its intrinsic
            // width and height here.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            showClearIcon();

            // super is called because the overridden setters only store listeners. These two calls
            // are what actually attach the view as its own listener.
            super.setOnTouchListener(this);
            super.setOnFocusChangeListener(this);
        }
    }

    private void showClearIcon() {
        Drawable aIcon = clearIcon;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], aIcon,
                getCompoundDrawables()[3]);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        focusListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean res = false;
        if (getCompoundDrawables()[2] != null) {

            // The hit zone runs from the icon's left edge to the right border. For example, with
            // width 400, right padding 16 and icon width 48, any x above 336 counts.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());

            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                // Every event inside the zone is consumed, so the caller's listener never sees it.
                // The text is cleared only when the finger lifts.
                return true;
            }
        }
        if (touchListener != null) {
            res = touchListener.onTouch(v, event);
        }
        return res;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

}
