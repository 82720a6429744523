package com.Allabex.Tracking.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Class for filtering out separate track points.
 */
public abstract class TrackPointFilter {
    /**
     *  Adjust the diagnostics folder. If a diagnostics folder is set then output will be logged to there.
     */
    public abstract void setDiagnosticsFolder(String diagnosticsFolderPath);

    /**
     *  Add a track point to the filter. If the point makes it through the filter, the callback will be
     *  called. If the point is filtered out, the callback will not be called.
     */
    public abstract TrackPointFilterResult addTrackPoint(TrackPoint point, ArrayList<TrackSatellite> satellites);

    /**
     *  Total incoming fixes.
     */
    public abstract int totalFixes();

    /**
     *  Total filtered fixes.
     */
    public abstract int filteredFixes();

    /**
     *  TrackPointFilter constructor
     */
    public static native TrackPointFilter create(double horizontalAccuracyThreshold, double distanceThreshold, int timeThreshold,
            boolean satelliteOnly, boolean ignoreSuspiciousFixes, TrackPointCallback callback);

    /**
     * Holds a handle to a native filter whose counters and state persist across addTrackPoint
     * calls.
     */
    static final class CppProxy extends TrackPointFilter
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected here, so native methods are never called with one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet makes destroy idempotent, so the native filter is freed at most once, even
            // if destroy is called again or from finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Finalization is only a fallback. No method checks destroyed, so none may be called
            // after destroy.
            destroy();
            super.finalize();
        }
        @Override
        public void setDiagnosticsFolder(String diagnosticsFolderPath)
        {
            native_setDiagnosticsFolder(this.nativeRef, diagnosticsFolderPath);
        }
        private native void native_setDiagnosticsFolder(long _nativeRef, String diagnosticsFolderPath);

        /**
         * The returned value says whether the point passed, or which check rejected it. The
         * callback fires only on a pass.
         */
        @Override
        public TrackPointFilterResult addTrackPoint(TrackPoint point, ArrayList<TrackSatellite> satellites)
        {
            return native_addTrackPoint(this.nativeRef, point, satellites);
        }
        private native TrackPointFilterResult native_addTrackPoint(long _nativeRef, TrackPoint point, ArrayList<TrackSatellite> satellites);

        @Override
        public int totalFixes()
        {
            return native_totalFixes(this.nativeRef);
        }
        private native int native_totalFixes(long _nativeRef);

        @Override
        public int filteredFixes()
        {
            return native_filteredFixes(this.nativeRef);
        }
        private native int native_filteredFixes(long _nativeRef);
    }
}
