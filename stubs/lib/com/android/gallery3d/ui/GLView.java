// Stand-in for the GL toolkit's view (com.android.gallery3d.ui.GLView): a node of the tree of
// components that a GLRootView lays out, renders and dispatches touches to. The tree, bounds,
// layout, visibility and touch dispatch are real; rendering only walks the tree.
package com.android.gallery3d.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A tree of components, each with bounds in its parent's coordinates. Adding or removing a
 * component passes the root down or clears it for the whole subtree. Layout sets the bounds, then
 * calls onLayout with whether the size changed. Rendering visits the visible children with the
 * canvas shifted to each child's origin. A down event goes to the topmost visible child that
 * contains it and takes it, and that child keeps the rest of the gesture. A new down, or removing
 * that child, first sends it a cancel.
 */
public class GLView {

    private final Rect bounds = new Rect();
    private GLRootView root;
    private GLView parent;
    private ArrayList<GLView> components;
    private GLView motionTarget;
    private int visibility = View.VISIBLE;

    public void addComponent(GLView component) {
        if (component.parent != null) {
            throw new IllegalStateException("component already has a parent");
        }
        if (components == null) {
            components = new ArrayList<>();
        }
        components.add(component);
        component.parent = this;
        if (root != null) {
            component.onAttachToRoot(root);
        }
    }

    public boolean removeComponent(GLView component) {
        if (components == null || !components.remove(component)) {
            return false;
        }
        if (motionTarget == component) {
            long now = android.os.SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            dispatchTouchEvent(cancel);
            cancel.recycle();
            motionTarget = null;
        }
        if (root != null) {
            component.onDetachFromRoot();
        }
        component.parent = null;
        return true;
    }

    public int getComponentCount() {
        return components == null ? 0 : components.size();
    }

    public GLView getComponent(int index) {
        return components.get(index);
    }

    public GLView getParent() {
        return parent;
    }

    public GLRootView getGLRoot() {
        return root;
    }

    /** View.VISIBLE shows the component; any other value hides it. */
    public void setVisibility(int visibility) {
        if (this.visibility == visibility) {
            return;
        }
        this.visibility = visibility;
        invalidate();
    }

    public int getVisibility() {
        return visibility;
    }

    public void invalidate() {
        if (root != null) {
            root.requestRender();
        }
    }

    public void requestLayout() {
        if (root != null) {
            root.requestLayoutContentPane();
        }
    }

    public Rect bounds() {
        return bounds;
    }

    public int getWidth() {
        return bounds.width();
    }

    public int getHeight() {
        return bounds.height();
    }

    /** Places the component in its parent's coordinates and lays out its contents. */
    public void layout(int left, int top, int right, int bottom) {
        boolean sizeChanged = bounds.width() != right - left || bounds.height() != bottom - top;
        bounds.set(left, top, right, bottom);
        onLayout(sizeChanged, left, top, right, bottom);
    }

    protected void onLayout(boolean changeSize, int left, int top, int right, int bottom) {
    }

    protected void render(GLCanvas canvas) {
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            renderChild(canvas, getComponent(i));
        }
    }

    protected void renderChild(GLCanvas canvas, GLView component) {
        if (component.getVisibility() != View.VISIBLE) {
            return;
        }
        int x = component.bounds.left;
        int y = component.bounds.top;
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        canvas.translate(x, y);
        try {
            component.render(canvas);
        } finally {
            canvas.restore();
        }
    }

    /** Handles a touch that no child took, in this component's coordinates. */
    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    /**
     * Gives the event to the topmost visible child under it (the one that took the down event
     * keeps the rest of the gesture), then to onTouch.
     */
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getActionMasked();

        if (motionTarget != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEvent(cancel, x, y, motionTarget, false);
                cancel.recycle();
                motionTarget = null;
            } else {
                dispatchTouchEvent(event, x, y, motionTarget, false);
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    motionTarget = null;
                }
                return true;
            }
        }

        if (action == MotionEvent.ACTION_DOWN) {
            for (int i = getComponentCount() - 1; i >= 0; --i) {
                GLView component = getComponent(i);
                if (component.getVisibility() != View.VISIBLE) {
                    continue;
                }
                if (dispatchTouchEvent(event, x, y, component, true)) {
                    motionTarget = component;
                    return true;
                }
            }
        }
        return onTouch(event);
    }

    private boolean dispatchTouchEvent(MotionEvent event, int x, int y, GLView component, boolean checkBounds) {
        Rect rect = component.bounds;
        if (!checkBounds || rect.contains(x, y)) {
            event.offsetLocation(-rect.left, -rect.top);
            try {
                return component.dispatchTouchEvent(event);
            } finally {
                event.offsetLocation(rect.left, rect.top);
            }
        }
        return false;
    }

    protected void onAttachToRoot(GLRootView root) {
        this.root = root;
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            getComponent(i).onAttachToRoot(root);
        }
    }

    protected void onDetachFromRoot() {
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            getComponent(i).onDetachFromRoot();
        }
        this.root = null;
    }
}
