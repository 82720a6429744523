package com.Allabex.ImportExport;

import com.Allabex.ImportExport.Generated.DProgress;

public class DProgressImpl extends DProgress {
    private IProgressListener listener;

    /**
     * The listener is called without a null check, so it must be non-null.
     */
    public DProgressImpl(IProgressListener listener) {
        super();
        this.listener = listener;
    }

    // forwards progress reported by native code to the listener
    @Override
    public void report(float value) {
        listener.report(value);
    }
}
