/*
 * A TextInputEditText that always carries a clear icon on its right and empties its text when a
 * touch is released over the right padding area. Each constructor loads and sizes the icon and
 * sets it as the only compound drawable. It also keeps a lazily created map from view id to the
 * view returned by findViewById, which can be emptied on demand.
 */
package com.Allabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public final class ClearableTextInputEditText extends TextInputEditText {
    /**
     * Created on first use by findCachedViewById and null until then; clearFindViewByIdCache
     * handles the null case.
     */
    private HashMap findViewCache;

    private Drawable clearIcon;

    public ClearableTextInputEditText(Context context) {
        super(context);
        this.clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.content_remove_dark);
        Drawable icon = this.clearIcon;
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            // Left, top and bottom drawables are set to null, so any given in XML are removed.
            setCompoundDrawables((Drawable)null, (Drawable)null, this.clearIcon, (Drawable)null);
        }
    }

    public ClearableTextInputEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.content_remove_dark);
        Drawable icon = this.clearIcon;
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            setCompoundDrawables((Drawable)null, (Drawable)null, this.clearIcon, (Drawable)null);
        }
    }

    public ClearableTextInputEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.content_remove_dark);
        Drawable icon = this.clearIcon;
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            setCompoundDrawables((Drawable)null, (Drawable)null, this.clearIcon, (Drawable)null);
        }
    }

    // Touching the right padding area (where the clear icon sits) clears the text.
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public final boolean onTouchEvent(MotionEvent event) {
        // getTotalPaddingRight includes the compound drawable's width, so the zone covers the icon
        // plus padding. With width 400 and total right padding 64, x from 336 counts. Action 1 is
        // MotionEvent.ACTION_UP, so the text clears when the finger lifts.
        if (event != null)
            if (event.getX() >= (this.getWidth() - this.getTotalPaddingRight()))
                if (event.getAction() == 1) {
                    Editable text = this.getText();
                    if (text != null) {
                        text.clear();
                    }
                }

        // The event is always passed on to super, even over the icon, so normal text touch
        // handling still runs.
        return super.onTouchEvent(event);
    }

    public void clearFindViewByIdCache() {
        if (this.findViewCache != null) {
            this.findViewCache.clear();
        }

    }

    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        View view = (View)this.findViewCache.get(id);
        // A null result is stored but read back as a miss, so lookups for absent ids repeat on
        // every call.
        if (view == null) {
            view = this.findViewById(id);
            this.findViewCache.put(id, view);
        }

        return view;
    }
}
