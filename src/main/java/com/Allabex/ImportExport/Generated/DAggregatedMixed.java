/*
 * Declares a cursor over the parts of a mixed geometry: hasNext, moveNext, the type of the next
 * part, and four readers that return that part as raw bytes. CppProxy implements every method by
 * passing its native handle to a matching native method. The proxy keeps no state besides the
 * handle and a destroyed flag, so the cursor position and the byte layout both live in the native
 * object. The native object is released once, through destroy or finalization.
 */
package com.Allabex.ImportExport.Generated;

import com.Allabex.Api.Features.Generated.GeometryType;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DAggregatedMixed {
    public abstract boolean hasNext();

    public abstract void moveNext();

    public abstract GeometryType getNextGeometryType();

    public abstract byte[] getNextAsPoint();

    public abstract byte[] getNextAsLineComponent();

    public abstract byte[] getNextAsTrack();

    public abstract byte[] getNextAsPolygon();

    static final class CppProxy extends DAggregatedMixed
    {
        /**
         * Handle of the native cursor; it is never zero after construction, because the
         * constructor throws on zero.
         */
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused with a RuntimeException, so no proxy ever forwards calls
            // with a zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic getAndSet makes nativeDestroy run at most once, even if destroy is called
            // from several threads or again by finalize.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Frees the native object when the proxy is collected without an explicit destroy; a
            // second call does nothing because of the flag.
            destroy();
            super.finalize();
        }

        @Override
        public boolean hasNext()
        {
            return native_hasNext(this.nativeRef);
        }
        private native boolean native_hasNext(long _nativeRef);

        @Override
        public void moveNext()
        {
            native_moveNext(this.nativeRef);
        }
        private native void native_moveNext(long _nativeRef);


        @Override
        public GeometryType getNextGeometryType()
        {
            // Nothing is cached in Java, so each call asks the native object again and reflects
            // its current position.
            return native_getNextGeometryType(this.nativeRef);
        }
        private native GeometryType native_getNextGeometryType(long _nativeRef);

        @Override
        public byte[] getNextAsPoint()
        {
            return native_getNextAsPoint(this.nativeRef);
        }
        private native byte[] native_getNextAsPoint(long _nativeRef);

        @Override
        public byte[] getNextAsLineComponent()
        {
            return native_getNextAsLineComponent(this.nativeRef);
        }
        private native byte[] native_getNextAsLineComponent(long _nativeRef);

        @Override
        public byte[] getNextAsTrack()
        {
            return native_getNextAsTrack(this.nativeRef);
        }
        private native byte[] native_getNextAsTrack(long _nativeRef);

        @Override
        public byte[] getNextAsPolygon()
        {
            return native_getNextAsPolygon(this.nativeRef);
        }
        private native byte[] native_getNextAsPolygon(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
