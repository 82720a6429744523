/*
 * An EditText with a right-hand clear icon that empties the text when tapped. It also hides the
 * soft keyboard when focus leaves it, and shows the icon only while enabled. It installs itself as
 * its own touch listener; a listener passed to setOnTouchListener is kept and receives touches
 * outside the icon.
 */
package com.Allabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

@SuppressLint("Instantiatable")
public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener {


    private Drawable clearIcon;
    private OnTouchListener touchListener;

    public ClearableEditText(Context context) {
        super(context);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initClearIcon() {
        // An icon set as the layout's right compound drawable is used; otherwise the built-in
        // drawable is loaded.
        clearIcon = getCompoundDrawables()[2];

        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.content_remove_dark);
        }

        setClearIconVisible(true);

        super.setOnTouchListener(this);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable aIcon = null;

        if (visible) {
            aIcon = clearIcon;
        }

        // The WithIntrinsicBounds variant sizes the drawable itself, so no setBounds call is
        // needed. The other three sides keep whatever drawables they already had.
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                getCompoundDrawables()[1], aIcon,
                getCompoundDrawables()[3]);
    }

    /**
     * Sets the left drawable and always puts the clear icon back on the right, whatever the
     * enabled state.
     */
    public void setCompoundLeftDrawable(Drawable aCompund) {
        Drawable aIcon = clearIcon;
        setCompoundDrawablesWithIntrinsicBounds(aCompund,
                getCompoundDrawables()[1], aIcon,
                getCompoundDrawables()[3]);
    }

    // Focus change listeners are ignored.
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean res = false;
        // While the field is disabled the right drawable is null, so the tap test is skipped and
        // touches go straight to the stored listener.
        if (getCompoundDrawables()[2] != null) {

            // With width 400, right padding 16 and icon width 48, taps at x above 336 hit the
            // icon.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());

            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                return true;
            }
        }
        if (touchListener != null) {
            res = touchListener.onTouch(v, event);
        }
        return res;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(!focused) {
            // Losing focus hides the keyboard for this window token, so moving focus elsewhere
            // does not leave the keyboard open.
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Icon visibility follows the enabled state, and that is what turns tap-to-clear off while
        // disabled.
        setClearIconVisible(enabled);
    }
}
