/*
 * Declares an importer and CppProxy, which forwards calls to the native importer with its handle.
 * The static native create takes the DDatabaseBridge, the input file name, ImporterSettings and a
 * DProgress callback, so all of these are fixed before StartImport runs. StartImport takes two
 * long values and returns an ImporterError. requestCancel acts on the same native object as
 * StartImport.
 */
package com.Allabex.ImportExport.Generated;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DImporter {

    /**
     * Starts the import and returns the resulting error state.
     */
    public abstract ImporterError StartImport(long startTime, long outputId);

    /**
     * Sets the importer to cancel and stop processing the conversion.
     */
    public abstract void requestCancel();

    public static native DImporter create(DDatabaseBridge inputBridge, String inputFilename, ImporterSettings settings, DProgress callback);

    static final class CppProxy extends DImporter
    {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused with a RuntimeException, so every forwarded call carries a
            // non-zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet makes nativeDestroy run at most once across destroy and finalize.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public ImporterError StartImport(long startTime, long outputFileId)
        {
            // The abstract method calls its second parameter outputId and this override calls it
            // outputFileId; overrides match by position and type, so both name the same argument.
            return native_StartImport(this.nativeRef, startTime, outputFileId);
        }
        private native ImporterError native_StartImport(long _nativeRef, long startTime, long outputFileId);

        @Override
        public void requestCancel()
        {
            // Only forwards to native code; the proxy keeps no cancel state.
            native_requestCancel(this.nativeRef);
        }
        private native void native_requestCancel(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
