// Stand-in for the GL toolkit's root view (com.android.gallery3d.ui.GLRootView), the Android view
// that hosts a tree of GLViews. No GL surface: it is a plain View that lays out its content pane
// to its own size once Android's layout pass is over, dispatches touches to it, and renders it
// into a canvas stand-in when drawn.
package com.android.gallery3d.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

public class GLRootView extends View {

    /** Held while rendering; hold it to change the GLView tree safely. */
    public final ReentrantLock renderLock = new ReentrantLock();

    private final GLCanvas canvas = new GLCanvas();
    private GLView contentView;
    private boolean paused = false;
    private boolean inDownState = false;

    public GLRootView(Context context) {
        this(context, null);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setWillNotDraw(false);
    }

    public void setContentPane(GLView content) {
        renderLock.lock();
        try {
            if (contentView == content) {
                return;
            }
            if (contentView != null) {
                if (inDownState) {
                    long now = android.os.SystemClock.uptimeMillis();
                    MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    contentView.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    inDownState = false;
                }
                contentView.onDetachFromRoot();
            }
            contentView = content;
            if (content != null) {
                content.onAttachToRoot(this);
                layoutContentPane();
            }
        } finally {
            renderLock.unlock();
        }
        requestRender();
    }

    public GLView getContentPane() {
        return contentView;
    }

    public void requestRender() {
        postInvalidate();
    }

    public void requestLayoutContentPane() {
        renderLock.lock();
        try {
            layoutContentPane();
        } finally {
            renderLock.unlock();
        }
        requestRender();
    }

    private void layoutContentPane() {
        int w = getWidth();
        int h = getHeight();
        if (contentView != null && w > 0 && h > 0) {
            contentView.layout(0, 0, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The real root view lays its content pane out on its render thread, after Android's layout pass.
            post(this::requestLayoutContentPane);
        }
    }

    @Override
    protected void onDraw(Canvas androidCanvas) {
        renderLock.lock();
        try {
            if (paused || contentView == null || contentView.getVisibility() != View.VISIBLE) {
                return;
            }
            canvas.setSize(getWidth(), getHeight());
            contentView.render(canvas);
        } finally {
            renderLock.unlock();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            inDownState = false;
        } else if (!inDownState && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        renderLock.lock();
        try {
            boolean handled = contentView != null && contentView.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN && handled) {
                inDownState = true;
            }
            return handled;
        } finally {
            renderLock.unlock();
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        requestRender();
    }
}
