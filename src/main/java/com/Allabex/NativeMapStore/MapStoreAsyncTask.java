/*
 * Runs a supplied command on a background thread and reports its result, with an integer id, to a
 * callback on the main thread. Normal completion and cancellation reach the same callback method,
 * told apart by its wasCancelled flag, so one listener can serve several tasks and match each
 * result by its id.
 */
package com.Allabex.NativeMapStore;

import android.os.AsyncTask;

public class MapStoreAsyncTask<Results> extends AsyncTask<Void, Void, Results>
{
    public interface MapStoreTaskComplete<Results>
    {
        void onMapStoreTaskComplete(Results results, Integer completedTaskId, boolean wasCancelled);
    }

    public interface MapStoreCommand<Results>
    {
        Results execute();
    }

    private final MapStoreCommand<Results> command;
    private final MapStoreTaskComplete<Results> callback;
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int taskId = 0;

    public MapStoreAsyncTask(MapStoreCommand<Results> command, MapStoreTaskComplete<Results> callback, int taskId)
    {
        this.command = command;
        this.callback = callback;
        this.taskId = taskId;
    }

    public MapStoreAsyncTask(MapStoreCommand<Results> command, MapStoreTaskComplete<Results> callback)
    {
        this(command, callback, 0);
    }

    @Override
    protected void onPostExecute(Results results)
    {
        super.onPostExecute(results);
        callback.onMapStoreTaskComplete(results, taskId, isCancelled());
    }

    @Override
    protected void onCancelled(Results results)
    {
        super.onCancelled(results);
        // Here wasCancelled is true, and results may be null when the command never returned a
        // value.
        callback.onMapStoreTaskComplete(results, taskId, isCancelled());
    }

    @Override
    protected Results doInBackground(Void[] params)
    {
        return command.execute();
    }
}
