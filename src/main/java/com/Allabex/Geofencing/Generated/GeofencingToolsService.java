/*
 * Java entry point to a geofencing engine whose work runs in native code. create() is the only
 * shown way to get an instance, and each CppProxy method forwards its arguments, together with a
 * native handle, to a matching native method. The documented calls suggest this order: begin with
 * a fence list and a starting location, then feed location fixes to updateCurrentLocation, which
 * returns the breaches as a GeofenceUpdateResultRecord, replacing fences with updateGeofenceList
 * as needed, and finally endGeofencing. attachDrawer and setLineColor supply a MapDrawer and the
 * colour used to draw the fences.
 */
package com.Allabex.Geofencing.Generated;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Geofencing service implemented in native code
 */
public abstract class GeofencingToolsService {
    /**
     * Hands a MapDrawer to the native side so that it can draw the geofences; detachDrawer drops
     * it.
     */
    public abstract void attachDrawer(MapDrawer drawer);

    public abstract void detachDrawer();

    /**
     * Set the line color used to draw the geofences
     */
    public abstract void setLineColor(Color lineColor);

    /**
     * Initialize geofences context from the given fences and current location
     */
    public abstract void beginGeofencingFromLocation(ArrayList<GeofenceListRecord> fences, Vertex currentLocation);

    /**
     * Update the list of monitored geofences
     */
    public abstract void updateGeofenceList(ArrayList<GeofenceListRecord> fences);

    /**
     * Process new location fix
     */
    public abstract GeofenceUpdateResultRecord updateCurrentLocation(Vertex currentLocation);

    /**
     * Terminate geofencing context
     */
    public abstract void endGeofencing();

    /**
     * Native factory; CppProxy's constructor is private, so proxies are built on the native side
     * and returned through this call.
     */
    public static native GeofencingToolsService create();

    /**
     * Proxy that keeps a native object alive and routes every abstract method to a native function
     * taking that object's handle as its first argument.
     */
    static final class CppProxy extends GeofencingToolsService {
        /**
         * Opaque handle to the native object, passed to every native call.
         */
        private final long nativeRef;

        /**
         * Guards nativeDestroy so it runs at most once, even when destroy() is called explicitly
         * and again from finalize, or from several threads at once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle means the native side produced no object, so it is rejected before any
            // call could use it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet(true) returns the old value, so only the first caller sees false and releases
         * the native object.
         */
        public final void destroy() {
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        /**
         * Frees the native object when the proxy is garbage-collected, if destroy() was not called
         * earlier.
         */
        @Override
        protected final void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public final void attachDrawer(MapDrawer drawer) {
            native_attachDrawer(this.nativeRef, drawer);
        }
        private native void native_attachDrawer(long _nativeRef, MapDrawer drawer);

        @Override
        public final void detachDrawer() {
            native_detachDrawer(this.nativeRef);
        }
        private native void native_detachDrawer(long _nativeRef);

        @Override
        public final void setLineColor(Color lineColor) {
            native_setLineColor(this.nativeRef, lineColor);
        }
        private native void native_setLineColor(long _nativeRef, Color lineColor);

        @Override
        public final void beginGeofencingFromLocation(ArrayList<GeofenceListRecord> fences, Vertex currentLocation) {
            native_beginGeofencingFromLocation(this.nativeRef, fences, currentLocation);
        }
        private native void native_beginGeofencingFromLocation(long _nativeRef, ArrayList<GeofenceListRecord> fences, Vertex currentLocation);

        @Override
        public final void updateGeofenceList(ArrayList<GeofenceListRecord> fences) {
            native_updateGeofenceList(this.nativeRef, fences);
        }
        private native void native_updateGeofenceList(long _nativeRef, ArrayList<GeofenceListRecord> fences);

        @Override
        public final GeofenceUpdateResultRecord updateCurrentLocation(Vertex currentLocation) {
            return native_updateCurrentLocation(this.nativeRef, currentLocation);
        }
        private native GeofenceUpdateResultRecord native_updateCurrentLocation(long _nativeRef, Vertex currentLocation);

        @Override
        public final void endGeofencing() {
            native_endGeofencing(this.nativeRef);
        }
        private native void native_endGeofencing(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
