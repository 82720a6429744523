package com.Allabex.ImportExport;

import com.Allabex.Utilities.BaseAsyncTask;

/**
 * Listener for an asynchronous task.
 */
public interface OnExportFileFinishedListener {
    /**
     * Called when an asynchronous task finishes processing
     * @param result result of the processing (see {@link BaseAsyncTask.ETaskResult})
     */
    void onExportFileFinished( BaseAsyncTask.ETaskResult result);
}
