package com.Allabex.Utilities;

import android.os.AsyncTask;

/**
 * AsyncTask base class whose result is an ETaskResult. Subclasses put their work in background()
 * so that isRunning() can report the state.
 */
public abstract class BaseAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, BaseAsyncTask.ETaskResult> {
    public enum ETaskResult {

        SUCCESS, FAILED, PAUSED
    }// end enum ETaskResult

    /**
     * Volatile because these fields are written on the worker thread and read from other threads.
     */
    private volatile boolean mIsRunning;
    private volatile long mLastProgressSentTime;


    public BaseAsyncTask() {
        mIsRunning = false;
        mLastProgressSentTime = 0;
    }// end constructor

    public final boolean isRunning() {

        return mIsRunning;
    }// end isRunning

    /**
     * Publishes at most about six times a second. Calls within 1000/6 ≈ 166.7 ms of the last send
     * are dropped, not queued. The first call always goes through because the last send time
     * starts at 0.
     */
    public void throttledProgress(Progress... values) {
        long curTime = System.currentTimeMillis();
        long millisSinceSend = curTime - mLastProgressSentTime;
        if (millisSinceSend > (1000.0 / 6)) {
            super.publishProgress(values);
            mLastProgressSentTime = curTime;
        }
    }// end throttledProgress

    @Override
    protected ETaskResult doInBackground(Params... params) {
        mIsRunning = true;

        ETaskResult result = background(params);

        mIsRunning = false;
        return result;
    }// end doInBackground

    /**
     * This is the real background method that subclasses override, so that doInBackground can track if the task is currently running.
     *
     * @param params task parameters
     * @return ETaskResult result
     */
    protected abstract ETaskResult background(Params... params);
}
