package com.Allabex.Tracking.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Compute and return statistics based off a list of track points.
 */
public abstract class TrackStatistics {
    /**
     *  Set the track geometry
     */
    public abstract void setTrack(byte[] polylineGeometryData);

    /**
     *  Runs through all the points for the track and calculates the statistics. This should be called
     *  after the track has been set.
     */
    public abstract void compute();

    /**
     *  Add a single track point to the statistics. This maintains a running total, as opposed to
     *  passing along a list of track points.
     */
    public abstract void addTrackPoint(TrackPoint point);

    /**
     *  Track start time
     */
    public abstract Date startTime();

    /**
     *  Track end time
     */
    public abstract Date endTime();

    /**
     *  Duration of the track in milliseconds
     */
    public abstract long duration();

    /**
     *  Duration of the track in milliseconds when the subject was moving
     */
    public abstract long movingDuration();

    /**
     *  Average speed in meters per second
     */
    public abstract double averageSpeed();

    /**
     *  Average moving speed in meters per second
     */
    public abstract double averageMovingSpeed();

    /**
     *  Maximum speed in meters per second
     */
    public abstract double maximumSpeed();

    /**
     *  Total distance covered in meters
     */
    public abstract double distance();

    /**
     *  Estimated elevation gain in meters
     */
    public abstract double estimatedElevationGain();

    /**
     *  Maximum elevation in meters
     */
    public abstract double maximumElevation();

    /**
     *  Minimum elevation in meters
     */
    public abstract double minimumElevation();

    /**
     * Each TrackPlotPoint carries speed, elevation and distance values.
     */
    public abstract ArrayList<TrackPlotPoint> plotPoints();

    /**
     *  Factory method for creating TrackStatistics instance
     */
    public static native TrackStatistics create(double calculatedHorizontalAccuracy, double elevationGainThreshold, double movingThreshold, boolean smoothData);

    /**
     * Holds a handle to native statistics state that accumulates through setTrack, compute and
     * addTrackPoint.
     */
    static final class CppProxy extends TrackStatistics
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
            // getAndSet makes destroy idempotent, so native state is released at most once, even
            // when destroy is also reached from finalize.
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
        public void setTrack(byte[] polylineGeometryData)
        {
            native_setTrack(this.nativeRef, polylineGeometryData);
        }
        private native void native_setTrack(long _nativeRef, byte[] polylineGeometryData);

        /**
         * Updates running totals one point at a time, as an alternative to handing over a whole
         * track with setTrack and calling compute.
         */
        @Override
        public void addTrackPoint(TrackPoint point)
        {
            native_addTrackPoint(this.nativeRef, point);
        }
        private native void native_addTrackPoint(long _nativeRef, TrackPoint point);

        /**
         * Reads the geometry given to setTrack, so setTrack must be called first.
         * TrackStatisticsManager follows that order before caching the result.
         */
        @Override
        public void compute()
        {
            native_compute(this.nativeRef);
        }
        private native void native_compute(long _nativeRef);

        @Override
        public Date startTime()
        {
            return native_startTime(this.nativeRef);
        }
        private native Date native_startTime(long _nativeRef);

        @Override
        public Date endTime()
        {
            return native_endTime(this.nativeRef);
        }
        private native Date native_endTime(long _nativeRef);

        /**
         * Milliseconds: for example, 5,400,000 is 90 minutes.
         */
        @Override
        public long duration()
        {
            return native_duration(this.nativeRef);
        }
        private native long native_duration(long _nativeRef);

        /**
         * Milliseconds spent moving. TrackStatisticsManager passes the moving threshold from
         * TrackStatisticsSettings to create.
         */
        @Override
        public long movingDuration()
        {
            return native_movingDuration(this.nativeRef);
        }
        private native long native_movingDuration(long _nativeRef);

        /**
         * Meters per second: multiply by 3.6 for km/h, so 2.5 m/s is 9 km/h.
         */
        @Override
        public double averageSpeed()
        {
            return native_averageSpeed(this.nativeRef);
        }
        private native double native_averageSpeed(long _nativeRef);

        @Override
        public double averageMovingSpeed()
        {
            return native_averageMovingSpeed(this.nativeRef);
        }
        private native double native_averageMovingSpeed(long _nativeRef);

        @Override
        public double maximumSpeed()
        {
            return native_maximumSpeed(this.nativeRef);
        }
        private native double native_maximumSpeed(long _nativeRef);

        @Override
        public double distance()
        {
            return native_distance(this.nativeRef);
        }
        private native double native_distance(long _nativeRef);

        /**
         * Meters. Its threshold comes from TrackStatisticsSettings' elevation gain setting, which
         * defaults to 30.0.
         */
        @Override
        public double estimatedElevationGain()
        {
            return native_estimatedElevationGain(this.nativeRef);
        }
        private native double native_estimatedElevationGain(long _nativeRef);

        @Override
        public double maximumElevation()
        {
            return native_maximumElevation(this.nativeRef);
        }
        private native double native_maximumElevation(long _nativeRef);

        @Override
        public double minimumElevation()
        {
            return native_minimumElevation(this.nativeRef);
        }
        private native double native_minimumElevation(long _nativeRef);

        @Override
        public ArrayList<TrackPlotPoint> plotPoints()
        {
            return native_plotPoints(this.nativeRef);
        }
        private native ArrayList<TrackPlotPoint> native_plotPoints(long _nativeRef);
    }
}
