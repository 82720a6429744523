/*
 * Converts geometry between byte arrays and this package's value objects (LineComponent,
 * TrackComponent, Vertex, Polygon) by handing each call to native code. Each get...SerialGeometry
 * method decodes bytes into an object, and the matching get...BinaryGeometry method encodes that
 * kind of object back into bytes. The static create method returns an instance from native code,
 * and CppProxy implements every abstract method by forwarding it with its stored native handle.
 * That handle is released once, either through destroy or through finalization, whichever comes
 * first.
 */
package com.Allabex.Api.Features.Generated;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BinaryGeometry {
    /**
     * Implemented natively, so the libraries from AllabexApi.loadNativeLibraries must already be
     * loaded or the call throws UnsatisfiedLinkError.
     */
    public static native BinaryGeometry create();

    public abstract LineComponent getLineSerialGeometry(byte[] geometry);

    public abstract byte[] getLineBinaryGeometry(LineComponent geometry);

    public abstract TrackComponent getTrackSerialGeometry(byte[] geometry);

    public abstract byte[] getTrackBinaryGeometry(TrackComponent geometry);

    public abstract Vertex getVertexSerialGeometry(byte[] geometry);

    public abstract byte[] getVertexBinaryGeometry(Vertex geometry);

    public abstract Polygon getPolygonSerialGeometry(byte[] geometry);

    public abstract byte[] getPolygonBinaryGeometry(Polygon geometry);

    /**
     * Concrete subclass backed by a native object; its constructor is private, so outside this
     * class only native code can build one.
     */
    static final class CppProxy extends BinaryGeometry
    {
        /**
         * Handle passed as the first argument of every native_ method below; the constructor
         * guarantees it is nonzero.
         */
        private final long nativeRef;
        /**
         * Guards nativeDestroy so the handle is freed at most once, even if destroy is called
         * repeatedly or races with finalize.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero here lets every forwarding method below use nativeRef without
            // checking it again.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public final void destroy()
        {
            // getAndSet is atomic, so the first caller sees false and frees the handle, and every
            // later caller sees true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native object when the proxy is garbage collected without an explicit destroy;
         * after an explicit destroy the flag makes this a no-op.
         */
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * Each public method passes its argument together with nativeRef to the matching private
         * native method and returns that method's result unchanged.
         */
        public final LineComponent getLineSerialGeometry(byte[] geometry)
        {
            return native_getLineSerialGeometry(this.nativeRef, geometry);
        }
        private native LineComponent native_getLineSerialGeometry(long _nativeRef, byte[] geometry);

        public final byte[] getLineBinaryGeometry(LineComponent geometry)
        {
            return native_getLineBinaryGeometry(this.nativeRef, geometry);
        }
        private native byte[] native_getLineBinaryGeometry(long _nativeRef, LineComponent geometry);

        public final TrackComponent getTrackSerialGeometry(byte[] geometry)
        {
            return native_getTrackSerialGeometry(this.nativeRef, geometry);
        }
        private native TrackComponent native_getTrackSerialGeometry(long _nativeRef, byte[] geometry);

        public final byte[] getTrackBinaryGeometry(TrackComponent geometry)
        {
            return native_getTrackBinaryGeometry(this.nativeRef, geometry);
        }
        private native byte[] native_getTrackBinaryGeometry(long _nativeRef, TrackComponent geometry);

        public final Vertex getVertexSerialGeometry(byte[] geometry)
        {
            return native_getVertexSerialGeometry(this.nativeRef, geometry);
        }
        private native Vertex native_getVertexSerialGeometry(long _nativeRef, byte[] geometry);

        public final byte[] getVertexBinaryGeometry(Vertex geometry)
        {
            return native_getVertexBinaryGeometry(this.nativeRef, geometry);
        }
        private native byte[] native_getVertexBinaryGeometry(long _nativeRef, Vertex geometry);

        public final Polygon getPolygonSerialGeometry(byte[] geometry)
        {
            return native_getPolygonSerialGeometry(this.nativeRef, geometry);
        }
        private native Polygon native_getPolygonSerialGeometry(long _nativeRef, byte[] geometry);

        public final byte[] getPolygonBinaryGeometry(Polygon geometry)
        {
            return native_getPolygonBinaryGeometry(this.nativeRef, geometry);
        }
        private native byte[] native_getPolygonBinaryGeometry(long _nativeRef, Polygon geometry);
    }
}
