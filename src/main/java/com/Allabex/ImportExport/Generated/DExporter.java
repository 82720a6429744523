/*
 * Declares an exporter that writes a database out to a file path, and CppProxy, which forwards
 * each call with its native handle to native code. start hands the native exporter the
 * DDatabaseVisitor, the file path, the ExporterSettings and the GetNorthingEasting converter as
 * Java objects. requestCancel and getExportFilepath act on the same native object as start, so
 * they refer to that export. create is a static native factory returning a DExporter.
 */
package com.Allabex.ImportExport.Generated;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class for exporting a database
 */
public abstract class DExporter {
    /**
     * Starts exporting the database reached through the visitor to the
     * filepath provided.
     */
    public abstract boolean start(DDatabaseVisitor visitor, String filepath, ExporterSettings settings, GetNorthingEasting northingEasting);

    /**
     * Sets the exporter to cancel and stop processing the conversion.
     */
    public abstract void requestCancel();

    /**
     * Gets the file path of the exported database.
     */
    public abstract String getExportFilepath();

    public static native DExporter create();

    static final class CppProxy extends DExporter
    {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused with a RuntimeException, so the forwarding methods never
            // pass zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet ensures nativeDestroy runs at most once across destroy and finalize.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public boolean start(DDatabaseVisitor visitor, String filepath, ExporterSettings settings, GetNorthingEasting northingEasting)
        {
            // Returns the native boolean unchanged; the proxy stores none of the arguments, so the
            // visitor and converter are held only by the native side.
            return native_start(this.nativeRef, visitor, filepath, settings, northingEasting);
        }
        private native boolean native_start(long _nativeRef, DDatabaseVisitor visitor, String filepath, ExporterSettings settings, GetNorthingEasting northingEasting);

        @Override
        public void requestCancel()
        {
            // The proxy keeps no cancel flag of its own; whatever effect cancelling has is decided
            // by the native exporter.
            native_requestCancel(this.nativeRef);
        }
        private native void native_requestCancel(long _nativeRef);

        @Override
        public String getExportFilepath()
        {
            return native_getExportFilepath(this.nativeRef);
        }
        private native String native_getExportFilepath(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
