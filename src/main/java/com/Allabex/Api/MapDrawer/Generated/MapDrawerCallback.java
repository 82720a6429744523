package com.Allabex.Api.MapDrawer.Generated;

import com.Allabex.Api.Features.Generated.Vertex;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passed to MapDrawer.create(). Implementations supply vertex-to-view conversion and the device
 * scale and DPI.
 */
public abstract class MapDrawerCallback {
    /**
     * Converts a vertex object with latitude, longitude, and elevation to drawable points on the view.
     *
     * @param vertex The vertex object with latitude, longitude, and elevation.
     * @return Point object containing view x and view y
     */
    public abstract MapDrawerPoint convertLatLong(Vertex vertex);

    /**
     * Get the scale of the device.
     *
     * @return The scale of the device.
     */
    public abstract float getScale();

    /**
     * Get the DPI of the device.
     *
     * @return The DPI of the device.
     */
    public abstract float getDpi();

    /**
     * Wraps a callback implemented in native code, so Java can invoke it through the same abstract
     * methods.
     */
    static final class CppProxy extends MapDrawerCallback
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle would be forwarded to every native call, so construction fails
            // instead.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public final void destroy()
        {
            // The atomic flag flip makes nativeDestroy run at most once across destroy() and
            // finalize().
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public final MapDrawerPoint convertLatLong(Vertex vertex)
        {
            return native_convertLatLong(this.nativeRef, vertex);
        }
        private native MapDrawerPoint native_convertLatLong(long _nativeRef, Vertex vertex);

        @Override
        public final float getScale()
        {
            return native_getScale(this.nativeRef);
        }
        private native float native_getScale(long _nativeRef);

        @Override
        public final float getDpi()
        {
            return native_getDpi(this.nativeRef);
        }
        private native float native_getDpi(long _nativeRef);
    }
}
