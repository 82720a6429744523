/*
 * Defines a measure tool for a map: adding, removing and moving end points, stroke and fill
 * styling, distance, bearing and area readings, and switching between line, area and circle modes.
 * Every operation is abstract here; CppProxy implements each one as a single JNI call that passes
 * its native handle first. Instances come from the static native create factory given a MapDrawer.
 * A proxy's native object is released once through destroy, whether called directly or from the
 * finalizer.
 */
package com.Allabex.MapTools.Generated;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;

import java.util.concurrent.atomic.AtomicBoolean;

/*  MeasureTool provides methods for getting information about measured lines and areas(i.e measure tool objects)  */
public abstract class MeasureTool {
    /**
     * None of the abstract methods below carry Java logic; in CppProxy each becomes a one-line
     * forward to native code with no checks on the Java side.
     */
    public abstract void setStrokeWidth(float width);

    public abstract float getStrokeWidth();

    public abstract void setStrokeColor(Color color);

    public abstract Color getStrokeColor();

    public abstract void setFillColor(Color color);

    public abstract Color getFillColor();

    public abstract Feature getFeature();

    /**
     * The int results of addEndPoint and removeEndPoint, and every value returned by the getters,
     * come straight from native code unchanged.
     */
    public abstract int addEndPoint(Vertex end);

    public abstract boolean canAddEndPoint();

    public abstract int removeEndPoint();

    public abstract void moveEndPoint(Vertex end);

    public abstract int getPointCount();

    public abstract double getTotalDistance();

    public abstract double getLastSegmentDistance();

    public abstract double getCurrentBearing();

    public abstract double getArea();

    /**
     * Remove all existing measure data.
     */
    public abstract void clear();

    public abstract Vertex getEndPoint();

    /**
     * The mode flags are read and set only through native calls; nothing in Java keeps line, area
     * or circle state.
     */
    public abstract boolean isLineMode();

    public abstract void enableAreaMode(boolean operation);

    public abstract boolean isAreaMode();

    public abstract void enableCircleMode(boolean operation);

    public abstract boolean isCircleMode();

    public abstract boolean canEnableCircleMode();

    public abstract void update();

    /**
     * Static native factory: the MapDrawer goes straight to native code, which builds and returns
     * the MeasureTool.
     */
    public static native MeasureTool create(MapDrawer drawer);

    /**
     * JNI-backed implementation whose only state is the native handle and the destroyed flag;
     * every public method is final.
     */
    static final class CppProxy extends MeasureTool
    {
        /**
         * Handle to the native object, set once in the constructor and passed as the first
         * argument of every native_ method.
         */
        private final long nativeRef;
        /**
         * Starts false and turns true on the first destroy, so nativeDestroy runs at most once,
         * even if destroy and the finalizer both run or race across threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private, with no caller among the Java code here; a zero handle is rejected with a
         * RuntimeException, so every constructed proxy holds a nonzero handle.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public final void destroy()
        {
            // getAndSet sets the flag to true and returns the old value in one atomic step, so
            // only the first caller sees false and frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        private native void nativeDestroy(long _nativeRef);

    /**
     * Frees the native object when the proxy is finalized without an earlier destroy; after an
     * explicit destroy the flag makes this a no-op before the superclass finalizer runs.
     */
    @Override protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        /**
         * Each override from here on follows one pattern: hand nativeRef and the arguments
         * unchanged to the matching private native method and return its result as is.
         */
        @Override
        public final void setStrokeWidth(float width)
        {
            native_setStrokeWidth(this.nativeRef, width);
        }
        private native void native_setStrokeWidth(long _nativeRef, float width);

        @Override
        public final float getStrokeWidth()
        {
            return native_getStrokeWidth(this.nativeRef);
        }
        private native float native_getStrokeWidth(long _nativeRef);

        @Override
        public final void setStrokeColor(Color color)
        {
            native_setStrokeColor(this.nativeRef, color);
        }
        private native void native_setStrokeColor(long _nativeRef, Color color);

        @Override
        public final Color getStrokeColor()
        {
            return native_getStrokeColor(this.nativeRef);
        }
        private native Color native_getStrokeColor(long _nativeRef);

        @Override
        public final void setFillColor(Color color)
        {
            native_setFillColor(this.nativeRef, color);
        }
        private native void native_setFillColor(long _nativeRef, Color color);

        @Override
        public final Color getFillColor()
        {
            return native_getFillColor(this.nativeRef);
        }
        private native Color native_getFillColor(long _nativeRef);

        @Override
        public final Feature getFeature()
        {
            return native_getFeature(this.nativeRef);
        }
        private native Feature native_getFeature(long _nativeRef);

        /**
         * The Vertex is passed through to native code as is; the returned int is whatever the
         * native side reports.
         */
        @Override
        public final int addEndPoint(Vertex end)
        {
            return native_addEndPoint(this.nativeRef, end);
        }
        private native int native_addEndPoint(long _nativeRef, Vertex end);

        @Override
        public final boolean canAddEndPoint()
        {
            return native_canAddEndPoint(this.nativeRef);
        }
        private native boolean native_canAddEndPoint(long _nativeRef);

        @Override
        public final int removeEndPoint()
        {
            return native_removeEndPoint(this.nativeRef);
        }
        private native int native_removeEndPoint(long _nativeRef);

        @Override
        public final void moveEndPoint(Vertex end)
        {
            native_moveEndPoint(this.nativeRef, end);
        }
        private native void native_moveEndPoint(long _nativeRef, Vertex end);

        @Override
        public final int getPointCount()
        {
            return native_getPointCount(this.nativeRef);
        }
        private native int native_getPointCount(long _nativeRef);

        @Override
        public final double getTotalDistance()
        {
            return native_getTotalDistance(this.nativeRef);
        }
        private native double native_getTotalDistance(long _nativeRef);

        @Override
        public final double getLastSegmentDistance()
        {
            return native_getLastSegmentDistance(this.nativeRef);
        }
        private native double native_getLastSegmentDistance(long _nativeRef);

        @Override
        public final double getCurrentBearing()
        {
            return native_getCurrentBearing(this.nativeRef);
        }
        private native double native_getCurrentBearing(long _nativeRef);

        @Override
        public final double getArea()
        {
            return native_getArea(this.nativeRef);
        }
        private native double native_getArea(long _nativeRef);

        @Override
        public final void clear()
        {
            native_clear(this.nativeRef);
        }
        private native void native_clear(long _nativeRef);

        @Override
        public final Vertex getEndPoint()
        {
            return native_getEndPoint(this.nativeRef);
        }
        private native Vertex native_getEndPoint(long _nativeRef);

        @Override
        public final boolean isLineMode()
        {
            return native_isLineMode(this.nativeRef);
        }
        private native boolean native_isLineMode(long _nativeRef);

        @Override
        public final void enableAreaMode(boolean operation)
        {
            native_enableAreaMode(this.nativeRef, operation);
        }
        private native void native_enableAreaMode(long _nativeRef, boolean operation);

        @Override
        public final boolean isAreaMode()
        {
            return native_isAreaMode(this.nativeRef);
        }
        private native boolean native_isAreaMode(long _nativeRef);

        @Override
        public final void enableCircleMode(boolean operation)
        {
            native_enableCircleMode(this.nativeRef, operation);
        }
        private native void native_enableCircleMode(long _nativeRef, boolean operation);

        @Override
        public final boolean isCircleMode()
        {
            return native_isCircleMode(this.nativeRef);
        }
        private native boolean native_isCircleMode(long _nativeRef);

        @Override
        public final boolean canEnableCircleMode()
        {
            return native_canEnableCircleMode(this.nativeRef);
        }
        private native boolean native_canEnableCircleMode(long _nativeRef);

        @Override
        public final void update()
        {
            native_update(this.nativeRef);
        }
        private native void native_update(long _nativeRef);
    }
}
