/*
 * Provides two static native lookups keyed by a symbol string: one returns a SymbolMetadata
 * record, the other a boolean for a symbol id. CppProxy wraps a native handle but adds nothing
 * beyond freeing it, so the lookups never go through an instance.
 */
package com.Allabex.ImportExport.Generated;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides information about symbols.
 */
public abstract class SymbolInfoProvider {
    public static native SymbolMetadata getSymbolMetadata(String symbol);

    public static native boolean isProSymbol(String symbolID);

    static final class CppProxy extends SymbolInfoProvider
    {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused with a RuntimeException.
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

        private native void nativeDestroy(long nativeRef);
    }
}
