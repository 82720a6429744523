package com.Allabex.ImportExport.Generated;

/**
 * Receives progress reports.
 */
public abstract class DProgress {
    /**
     * Receives a float progress value; this class sets no range for it.
     */
    public abstract void report(float progress);
}
