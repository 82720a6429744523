/*
 * Single-method callback that receives progress reports as a float value.
 */
package com.Allabex.ImportExport;

public interface IProgressListener {
    void report(float progress);
}
