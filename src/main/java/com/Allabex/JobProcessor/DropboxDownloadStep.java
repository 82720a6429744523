/*
 * Downloads an import job's source from Dropbox on the shared thread pool. startDownloadTask
 * builds a JobDropboxFileTask from the job's source URI and destination file, stores it in the
 * inherited asyncTask field and starts it. While it runs, the task broadcasts progress locally.
 * When it finishes or is cancelled, it passes its result back to the step's onTaskResult. The task
 * holds the step only weakly, so a step that has already been collected gets no callback.
 */
package com.Allabex.JobProcessor;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.Allabex.AllabexMaps;
import com.Allabex.ImportMap.Dropbox.GetDropboxFileTask;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.UUID;

class DropboxDownloadStep extends DownloadStep {
    @Override
    protected final String startDownloadTask(ImportJob jobObject) {
        String filePath = jobObject.getSourceUri();
        File destinationFile = jobObject.getDestinationFile();
        JobDropboxFileTask dropboxFileTask = new JobDropboxFileTask(filePath, destinationFile, jobObject, this);
        asyncTask = dropboxFileTask;
        dropboxFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        // DownloadStep.start ignores this value.
        return null;
    }

    DropboxDownloadStep(UUID jobObjectId, ProcessingStep.ProcessingStepObserver observer) {
        super(jobObjectId, observer);
    }

    static class JobDropboxFileTask extends GetDropboxFileTask {
        /**
         * A weak reference keeps the task from holding the step alive; both callbacks skip
         * reporting once it is gone.
         */
        WeakReference<DownloadStep> stepRef;
        ImportJob job;

        @Override
        protected void onCancelled(BaseAsyncTask.ETaskResult result) {
            // Cancellation forwards the incoming result with no error message.
            BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult) result;
            DownloadStep step = stepRef.get();
            if (step != null) {
                step.onTaskResult(taskResult, null);
            }
        }

        @Override
        protected void onPostExecute(BaseAsyncTask.ETaskResult result) {
            BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult) result;
            String errorMessage = null;

            // Only FAILED gets a user-facing message; every other result reports null.
            if (taskResult == BaseAsyncTask.ETaskResult.FAILED) {
                errorMessage = AllabexMaps.getAppContext().getString(R.string.dropbox_file_could_not_be_downloaded);
            }
            // For map jobs, the map's stored disk size is set from totalBytes before the step is
            // told, whatever the result.
            if (job.isMapJob()) {
                Map mapObject = (Map) job.getJobObject();
                if (mapObject != null) {
                    mapObject.diskSizeBytes = totalBytes;
                    mapObject.update();
                }
            }
            DownloadStep step = stepRef.get();
            if (step != null) {
                step.onTaskResult(taskResult, errorMessage);
            }
        }

        JobDropboxFileTask(String sourceUri, File destinationFile, ImportJob job, DownloadStep step) {
            super(sourceUri, destinationFile);
            this.job = job;
            stepRef = new WeakReference<>(step);
        }

        @Override
        protected void onProgressUpdate(Integer[] progress) {
            Integer[] percentDone = (Integer[]) progress;
            // Only the first progress value is used, as the percentage extra.
            int percentValue = percentDone[0];

            Intent intent = new Intent("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");
            intent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE", percentValue);
            intent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", job.id);

            // Byte counts become megabytes shown to at most two decimals; for example, 1572864 of
            // 3145728 bytes gives "1.5" and "3".
            float currentMB = (float) bytesDone / (1024 * 1024);
            float currentTotalMB = (float) totalBytes / (1024 * 1024);
            DecimalFormat myFormat = new DecimalFormat("#.##");
            String current = myFormat.format(currentMB);
            String currentTotal = myFormat.format(currentTotalMB);
            intent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT",
                    String.format(AllabexMaps.getAppContext().getString(R.string.file_download_progress_message), current, currentTotal));
            // The intent goes through LocalBroadcastManager, so only receivers registered in this
            // app process get it; the job id extra tells them which job it belongs to.
            LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(intent);
        }
    }
}
