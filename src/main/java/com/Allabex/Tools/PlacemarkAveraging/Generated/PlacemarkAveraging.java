/*
 * Java side of a natively implemented placemark averager. Callers get an instance from the native
 * create factory and may point it at a diagnostics folder. They then pass in track points with
 * their satellites and get back a PlacemarkAveragingState for each one. CppProxy forwards every
 * call to native code together with the handle it was built with, and frees that handle at most
 * once, through destroy or finalization.
 */
package com.Allabex.Tools.PlacemarkAveraging.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Tracking.Generated.TrackSatellite;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PlacemarkAveraging {
    public static native float stableErrorCutoffInMeters();

    public static native PlacemarkAveraging create();

    public abstract void setDiagnosticsFolder(String path);

    public abstract long numOfLocations();

    public abstract void clearLocations();

    /**
     * Passes the point and its satellite list to native code and returns the state built there; no
     * Java-side field changes.
     */
    public abstract PlacemarkAveragingState addPointAndGetState(TrackPoint point, ArrayList<TrackSatellite> satellites);

    static final class CppProxy extends PlacemarkAveraging
    {
        private final long nativeRef;
        /**
         * Guards the native handle so nativeDestroy runs at most once, even when destroy is called
         * repeatedly or races with finalize.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected at construction, so every proxy that exists carries a
            // non-zero native reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public final void destroy()
        {
            // getAndSet swaps the flag atomically and returns the old value, so only the first
            // caller sees false and frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws Throwable
        {
            // Finalization frees the native object for proxies that were never destroyed
            // explicitly; otherwise the flag makes this call do nothing.
            destroy();
            super.finalize();
        }

        @Override
        public final void setDiagnosticsFolder(String path)
        {
            native_setDiagnosticsFolder(this.nativeRef, path);
        }
        private native void native_setDiagnosticsFolder(long _nativeRef, String path);

        @Override
        public final long numOfLocations()
        {
            return native_numOfLocations(this.nativeRef);
        }
        private native long native_numOfLocations(long _nativeRef);

        @Override
        public final void clearLocations()
        {
            native_clearLocations(this.nativeRef);
        }
        private native void native_clearLocations(long _nativeRef);

        @Override
        public final PlacemarkAveragingState addPointAndGetState(TrackPoint point, ArrayList<TrackSatellite> satellites)
        {
            return native_addPointAndGetState(this.nativeRef, point, satellites);
        }
        private native PlacemarkAveragingState native_addPointAndGetState(long _nativeRef, TrackPoint point, ArrayList<TrackSatellite> satellites);
    }
}
