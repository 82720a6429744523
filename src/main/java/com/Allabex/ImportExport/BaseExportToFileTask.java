/*
 * Shared lifecycle for background tasks that export features to a file; subclasses supply the work
 * and set outputFile from options. Before the work starts, onPreExecute sets up a progress
 * fragment with a 0–100 scale. Progress values are then forwarded to it, and on completion or
 * cancellation notifyFinished closes the fragment and passes the task result to the listener. The
 * fragment is held through a WeakReference, so each step checks that it still exists and skips it
 * if not, while the listener is always called.
 */
package com.Allabex.ImportExport;

import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.ExporterOptions;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Base class for tasks that export features to a file.
 *
 */

public abstract class BaseExportToFileTask extends BaseAsyncTask {
    private OnExportFileFinishedListener listener;
    File outputFile = null;
    ExporterOptions options;
    /**
     * Weak so the task does not keep a dismissed progress fragment in memory.
     */
    private WeakReference<ExportFeatureProgressFragment> fragmentRef;

    /**
     * A cancelled task still reports through notifyFinished, so the listener hears about
     * cancellation as well as normal completion.
     */
    @Override
    protected void onCancelled(Object result) {
        BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult) result;
        Log.e("ExportToFileTask", "Feature Export Cancelled.");
        notifyFinished(taskResult);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyFinished((BaseAsyncTask.ETaskResult) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Only the first value is used, as a percentage against the maximum of 100 set in
        // onPreExecute; an empty update is ignored.
        Integer[] progress = (Integer[]) values;
        if (progress.length > 0) {
            ExportFeatureProgressFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onProgressUpdate(progress[0]);
            }
        }
    }

    BaseExportToFileTask(OnExportFileFinishedListener listener, ExporterOptions options, ExportFeatureProgressFragment fragment) {
        this.options = options;
        this.fragmentRef = new WeakReference<>(fragment);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        String progressTitle = AllabexMaps.getCurrentInstance().getString(R.string.export_features_progress_title);
        ExportFeatureProgressFragment fragment = fragmentRef.get();
        if(fragment != null) {
            fragment.setTitle(progressTitle);
            // Gives the fragment a back-reference to this task, so the fragment can act on the
            // task while it runs.
            fragment.setTask(this);
            fragment.onPreExecute();
            fragment.setIndeterminate(false);
            fragment.setMaxValue(100);
        }
    }

    /**
     * Closes the fragment first, then calls the listener; the listener must not be null, since it
     * is called without a check.
     */
    private void notifyFinished(BaseAsyncTask.ETaskResult result)
    {
        ExportFeatureProgressFragment fragment = fragmentRef.get();
        if(fragment != null) {
            fragment.done();
        }
        listener.onExportFileFinished(result);
    }

    /**
     * Blocks the calling thread, polling every 100 ms until the task reports it is no longer
     * running. An interrupt is logged and the wait goes on. The result is whatever cancel(true)
     * returned.
     */
    public boolean cancelExport()
    {
        boolean mCancelled = cancel(true);
        while( isRunning() ) {
            try {
                Thread.sleep(100L);
            }
            catch ( InterruptedException e ) {
                Log.e("ExportToFileTask","cancelExport: interrupted: " + e.getMessage() );
            }
        }
        return mCancelled;
    }
}
