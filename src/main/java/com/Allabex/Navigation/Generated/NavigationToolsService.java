package com.Allabex.Navigation.Generated;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that handles various tracking navigation functionality
 */
public abstract class NavigationToolsService {
    /**
     * Create a new navigation tools service
     */
    public static native NavigationToolsService create();

    /**
     * Attach a drawer to be used for the visualization of the
     * navigation info on the map
     */
    public abstract void attachDrawer(MapDrawer drawer);

    /**
     * Detach the current drawer
     */
    public abstract void detachDrawer();

    /**
     * Set the color of the navigation line
     */
    public abstract void setLineColor( Color color );

    /**
     * Start navigation from the given update record
     */
    public abstract NavigationUpdateResultRecord startNavigationFromLocation( NavigationUpdateRecord update );
    /**
     * Start navigation to a new target location
     *
     * @param location: The new target location to navigate to
     */
    public abstract void startNavigation( Vertex location );

    /**
     * Sync update call with a new location
     *
     * @param location: The location from the tracker
     */
    public abstract NavigationUpdateResultRecord updateCurrentLocation( TrackPoint location );
    /**
     * Sync update call for when the tracking has stopped moving
     */
    public abstract NavigationUpdateResultRecord stoppedMoving();
    /**
     * Finish the navigation
     */
    public abstract void endNavigation();
    /**
     * Project the location, using the given accuracy floor and epsilon
     */
    public abstract Vertex projectLocation( TrackPoint location, float floorAccuracy, double epsilon );

    /**
     * Java side of a native object; every call forwards the stored handle so the native code can
     * find its instance.
     */
    static final class CppProxy extends NavigationToolsService
    {
        /**
         * Handle to the native instance; never zero once constructed.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle would point every forwarded call at no native object, so construction
            // fails instead.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * Releases the native instance; getAndSet makes nativeDestroy run once even when this is
         * called repeatedly or from several threads.
         */
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native instance when the proxy is collected if destroy was never called; the
         * destroyed flag keeps an earlier explicit destroy from freeing it twice.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void attachDrawer(MapDrawer drawer)
        {
            native_attachDrawer(this.nativeRef, drawer);
        }
        private native void native_attachDrawer(long _nativeRef, MapDrawer drawer);

        @Override
        public void detachDrawer()
        {
            native_detachDrawer(this.nativeRef);
        }
        private native void native_detachDrawer(long _nativeRef);

        @Override
        public void setLineColor(Color color)
        {
            native_setLineColor(this.nativeRef, color);
        }
        private native void native_setLineColor(long _nativeRef, Color color);

        @Override
        public NavigationUpdateResultRecord startNavigationFromLocation(NavigationUpdateRecord update)
        {
            return native_startNavigationFromLocation(this.nativeRef, update);
        }
        private native NavigationUpdateResultRecord native_startNavigationFromLocation(long _nativeRef, NavigationUpdateRecord update);

        @Override
        public void startNavigation(Vertex location)
        {
            native_startNavigation(this.nativeRef, location);
        }
        private native void native_startNavigation(long _nativeRef, Vertex location);

        @Override
        public NavigationUpdateResultRecord updateCurrentLocation(TrackPoint location)
        {
            return native_updateCurrentLocation(this.nativeRef, location);
        }
        private native NavigationUpdateResultRecord native_updateCurrentLocation(long _nativeRef, TrackPoint location);

        @Override
        public NavigationUpdateResultRecord stoppedMoving()
        {
            return native_stoppedMoving(this.nativeRef);
        }
        private native NavigationUpdateResultRecord native_stoppedMoving(long _nativeRef);

        @Override
        public void endNavigation()
        {
            native_endNavigation(this.nativeRef);
        }
        private native void native_endNavigation(long _nativeRef);

        @Override
        public Vertex projectLocation(TrackPoint location, float floorAccuracy, double epsilon)
        {
            // floorAccuracy and epsilon pass straight through; no range is checked on the Java
            // side.
            return native_projectLocation(this.nativeRef, location, floorAccuracy, epsilon);
        }
        private native Vertex native_projectLocation(long _nativeRef, TrackPoint location, float floorAccuracy, double epsilon);
    }
}
