package com.Allabex.Utilities;

/**
 * Listener interface for file copy task.
 */
public interface CopyFileFinishedListener
{
  /**
   * Receives the copy task's result when the task has finished.
   */
  void onCopyFileFinished(BaseAsyncTask.ETaskResult taskResult);
}
