/*
 * Java handle onto a native track generator. create() returns an object whose startTrack,
 * updateTrack and saveTrack calls each forward to a matching native method, together with the
 * stored native handle. The expected order is to start, then feed points, then save to bytes, but
 * the Java side does not enforce it.
 */
package com.Allabex.Tracking.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TrackGeneration {
    /**
     *  Start a new track
     */
    public abstract void startTrack();

    /**
     *  Update the current track with a new point
     */
    public abstract void updateTrack(TrackPoint point);

    /**
     *  Save the current track to a byte array
     */
    public abstract byte[] saveTrack();

    /**
     *  Create a track generator
     */
    public static native TrackGeneration create();

    static final class CppProxy extends TrackGeneration
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so every later native call receives a nonzero
            // pointer.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet makes release happen once: only the first caller, whether explicit or the
            // finalizer, sees false and frees the native object, and later calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void startTrack()
        {
            native_startTrack(this.nativeRef);
        }
        private native void native_startTrack(long _nativeRef);

        @Override
        public void updateTrack(TrackPoint point)
        {
            native_updateTrack(this.nativeRef, point);
        }
        private native void native_updateTrack(long _nativeRef, TrackPoint point);

        @Override
        public byte[] saveTrack()
        {
            return native_saveTrack(this.nativeRef);
        }
        private native byte[] native_saveTrack(long _nativeRef);
    }
}
