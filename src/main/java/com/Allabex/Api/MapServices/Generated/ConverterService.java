package com.Allabex.Api.MapServices.Generated;

import com.Allabex.Api.Features.Generated.Feature;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides utility methods that convert one feature type to another.
 */
public abstract class ConverterService {
    /**
     * Converts track object to area object.
     *
     * @param track An input track object.
     * @return A resulting area object.
     */
    public static native Feature getAreaFromTrack(Feature track);

    /**
     * Only destroy() lives here; the conversion is the static native getAreaFromTrack(), which
     * needs no instance.
     */
    static final class CppProxy extends ConverterService
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public final void destroy()
        {
            // getAndSet makes nativeDestroy run at most once, even when destroy() and finalize()
            // overlap.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
    }
}
