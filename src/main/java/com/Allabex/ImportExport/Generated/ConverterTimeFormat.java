/*
 * Exposes two static native calls, one that passes a boolean time-format switch to native code and
 * one that reads a boolean back, plus a CppProxy that wraps a native handle and frees it once.
 */
package com.Allabex.ImportExport.Generated;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConverterTimeFormat {
    public static native void useOldTimeFormat(boolean value);

    public static native boolean usingOldTimeFormat();

    static final class CppProxy extends ConverterTimeFormat
    {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet flips the flag atomically, so nativeDestroy runs at most once even when
            // destroy and finalize both call it.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);

    }
}
