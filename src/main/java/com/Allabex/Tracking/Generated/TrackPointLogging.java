/*
 * Java handle onto a native logger that writes track points and their satellite data to other file
 * formats. A caller either sets thresholds and passes raw points to addPoint, which filters them
 * on the native side, or passes points already run through a separate filter to addPointWithFilter
 * along with that filter's TrackPointFilterResult. setDiagnosticsFolder chooses where diagnostics
 * go. Each method only forwards its arguments, plus the stored native handle, to a private native
 * method.
 */
package com.Allabex.Tracking.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Class for logging tracks to other file formats
 */
public abstract class TrackPointLogging {
    /**
     *  Set filter values for thresholds.
     */
    public abstract void setThresholds(double horizontalAccuracyThreshold, double distanceThreshold, int timeThreshold, boolean satelliteOnly, boolean ignoreSuspiciousFixes);

    /**
     *  Log results when a separate track point filter has already been created.
     */
    public abstract void addPointWithFilter(TrackPoint trackPoint, TrackPointFilterResult filterResult, ArrayList<TrackSatellite> satelliteData);

    /**
     *  Add a point into the logging. This will filter the point then add it to the logs.
     */
    public abstract void addPoint(TrackPoint trackPoint, ArrayList<TrackSatellite> satelliteData);

    /**
     *  Set the diagnostics folder.
     */
    public abstract void setDiagnosticsFolder(String diagnosticsFolderPath);

    /**
     * The constructor is private and no Java factory exists here, so instances are created from
     * native code through JNI and wrap the address of the native object.
     */
    static final class CppProxy extends TrackPointLogging
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet(true) lets exactly one caller, explicit or the finalizer, reach
            // nativeDestroy, and repeat calls are no-ops.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void addPointWithFilter(TrackPoint trackPoint, TrackPointFilterResult filterResult, ArrayList<TrackSatellite> satelliteData)
        {
            // filterResult comes from a separately created filter, so this path hands the native
            // logger a verdict instead of asking it to filter.
            native_addPointWithFilter(this.nativeRef, trackPoint, filterResult, satelliteData);
        }
        private native void native_addPointWithFilter(long _nativeRef, TrackPoint trackPoint, TrackPointFilterResult filterResult, ArrayList<TrackSatellite> satelliteData);

        @Override
        public void addPoint(TrackPoint trackPoint, ArrayList<TrackSatellite> satelliteData)
        {
            native_addPoint(this.nativeRef, trackPoint, satelliteData);
        }
        private native void native_addPoint(long _nativeRef, TrackPoint trackPoint, ArrayList<TrackSatellite> satelliteData);

        @Override
        public void setThresholds(double horizontalAccuracyThreshold, double distanceThreshold, int timeThreshold, boolean satelliteOnly, boolean ignoreSuspiciousFixes)
        {
            // These thresholds govern addPoint's internal filtering, and their order matches the
            // first five parameters of TrackPointFilter.create.
            native_setThresholds(this.nativeRef, horizontalAccuracyThreshold, distanceThreshold, timeThreshold, satelliteOnly, ignoreSuspiciousFixes);
        }
        private native void native_setThresholds(long _nativeRef, double horizontalAccuracyThreshold, double distanceThreshold, int timeThreshold, boolean satelliteOnly, boolean ignoreSuspiciousFixes);

        @Override
        public void setDiagnosticsFolder(String diagnosticsFolderPath)
        {
            native_setDiagnosticsFolder(this.nativeRef, diagnosticsFolderPath);
        }
        private native void native_setDiagnosticsFolder(long _nativeRef, String diagnosticsFolderPath);
    }
}
