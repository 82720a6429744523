/*
 * Download step for http, https and ftp sources. It chooses a task by whether the job comes from
 * the map store and runs it on the shared thread pool. The task broadcasts progress and, when it
 * finishes, updates the job's map or layer record with the reported file name and the size, then
 * hands the result to the step through onTaskResult(). The map store variant retries once with a
 * newly requested address if the server answers 403.
 */
package com.Allabex.JobProcessor;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.NativeMapStore.NativeContentManager;
import com.Allabex.NativeMapStore.NativeMapStoreDownloadDetails;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.UrlDownloadAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class URLDownloadStep extends DownloadStep
{
    /**
     * Returns null once the task has been queued; the outcome arrives later through
     * onTaskResult().
     */
    @Override
    final protected String startDownloadTask(ImportJob job)
    {
        File destinationFile = job.getDestinationFile();
        String url = job.getSourceUri();

        UrlDownloadAsyncTask urlDownlodAsyncTask;

        if (job.isMapStoreJob())
        {
            urlDownlodAsyncTask = new JobStoreDownloadAsyncTask(url, destinationFile, job, this);
        }
        else
        {
            urlDownlodAsyncTask = new JobUrlDownloadAsyncTask(url, destinationFile, job, this);
        }

        // Stored before it starts so that cancel() can reach the task at once.
        asyncTask = urlDownlodAsyncTask;
        // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks instead of
        // waiting behind them on the serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

        return null;
    }

    URLDownloadStep(UUID jobId, ProcessingStepObserver observer)
    {
        super(jobId, observer);
    }

    // Class for downloading from a URL specific to Map Store and managing renewal of an expired Map Store download URL
    static class JobStoreDownloadAsyncTask extends JobUrlDownloadAsyncTask
    {
        /**
         * Limits renewal to one attempt per task, so a second 403 is returned to the caller as is.
         */
        private boolean retriedWithNewUrl = false;

        JobStoreDownloadAsyncTask(String urlToDownload, File downloadDestinationFile, ImportJob jobObject, URLDownloadStep step)
        {
            super(urlToDownload, downloadDestinationFile, jobObject, step);
        }

        /**
         * Asks for a new package address using the map's product number and content id, saves it
         * on the map record and points downloadUrl at it. It returns null when an id is missing,
         * no details come back, or the address is malformed; in that case the caller keeps the
         * original 403.
         */
        private URL download()
        {
            Map mapObject = (Map) job.getJobObject();
            if (mapObject != null && mapObject.mapStoreContentId != null && mapObject.mapStoreProductNumber != null)
            {
                NativeContentManager nativeContentManager = new NativeContentManager();
                NativeMapStoreDownloadDetails mapStoreDownloadDetails = NativeContentManager.downloadContent(mapObject.mapStoreProductNumber, mapObject.mapStoreContentId);

                if (mapStoreDownloadDetails == null)
                {
                    Log.e("MapStoreDownloadTask", "Could not create a new download url for expired map store download.");
                    return null;
                }

                String urlToDownload = mapStoreDownloadDetails.getPackageUrl();
                URL url;
                try
                {
                    url = new URL(urlToDownload);
                }
                catch (MalformedURLException e)
                {
                    Log.e("MapStoreDownloadTask", "Exception parsing new url from map store download.", e);
                    return null;
                }

                // Saved on the map record so the renewed address outlasts this task.
                mapObject.sourceURI = urlToDownload;
                mapObject.update();

                // Keep the download URL in sync with the job's new source URI.
                downloadUrl = mapObject.sourceURI;

                return url;
            }
            else
            {
                Log.e("MapStoreDownloadTask", "getUpdatedMapStoreUrl failed, could not get map store content and product number");
                return null;
            }
        }

        /**
         * Example: the first connection answers 403, so the flag is set and a new address is
         * fetched. The second connection's code (say 200) is returned. If no address could be
         * obtained, the 403 is returned.
         */
        @Override
        final public int openConnection(URL url) throws IOException
        {
            int responseCode = super.openConnection(url);

            // If we get 403 response, it is possible that the map store download has expired.
            // Retry the download one time with a new download url to see if we can recover.
            if (HttpURLConnection.HTTP_FORBIDDEN == responseCode && !retriedWithNewUrl)
            {
                retriedWithNewUrl = true;

                url = download();
                if (url != null)
                {
                    responseCode = super.openConnection(url);
                }
            }

            return responseCode;
        }
    }

    // Class for downloading a file from a URL and updating Job Queue on download progress
    static class JobUrlDownloadAsyncTask extends UrlDownloadAsyncTask
    {
        // Weak ref so we don't leak the job step in case the task keeps running after job was cancelled
        WeakReference<URLDownloadStep> stepRef    = null;

        /**
         * The job whose progress is broadcast and whose map or layer record is updated when the
         * download ends.
         */
        ImportJob job = null;

        /**
         * values[0] is the percentage. The size text converts resumeOffset and totalLength from
         * bytes to MB with at most two decimals and no trailing zeros. For example, 1,572,864 of
         * 15,728,640 bytes reads as "1.5" of "15".
         */
        @Override
        protected void onProgressUpdate(Object[] values)
        {
            int percent = ((Integer[])values)[0];
            Intent intent = new Intent("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");
            intent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE", percent);
            intent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", job.id);

            String progressText = app.getResources().getString(R.string.file_download_progress_message);

            float fMB = 1024 * 1024;
            float downloadedMB =  (float)resumeOffset /fMB;
            float totalMB = (float)totalLength / fMB;

            String downloadedMBString = new DecimalFormat("#.##").format(downloadedMB);
            String totalMBString = new DecimalFormat("#.##").format(totalMB);

            progressText = String.format(progressText, downloadedMBString, totalMBString);

            intent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT", progressText);
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        }

        /**
         * When the download did not fail and statusMessage holds a name different from the
         * record's file name, the file is renamed. A map that is not from the map store is renamed
         * to the path of that name, and its file is moved to the job's destination. A layer keeps
         * only the last path part of the name, moves the file into the download temp dir and takes
         * its title from the base name. Example: "x/roads.kml" becomes title "roads".
         */
        @Override
        protected void onPostExecute(Object value)
        {
            BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult)value;

            if (job != null)
            {
                if (job.isMapJob())
                {
                    Map mapToUpdate = (Map)job.getJobObject();

                    MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();

                    if (taskResult != BaseAsyncTask.ETaskResult.FAILED)
                    {
                        if (!statusMessage.isEmpty() && statusMessage.compareTo(mapToUpdate.fileName) != 0)
                        {
                            if (!mapToUpdate.isMapStoreMap())
                            {
                                String originalFileName = Uri.parse(statusMessage).getPath();
                                mapDataManager.renameMap(mapToUpdate, originalFileName);
                                File destinationFile = job.getDestinationFile();
                                file.renameTo(destinationFile);
                                mapToUpdate.tempFilePath = Uri.fromFile(destinationFile).toString();
                            }
                        }
                    }

                    // The size is recorded even when the download failed.
                    mapToUpdate.diskSizeBytes = totalLength;
                    mapToUpdate.update();
                }
                else if (job.isLayerJob())
                {
                    if (taskResult != BaseAsyncTask.ETaskResult.FAILED)
                    {
                        PlacemarkFolder layerToUpdate = (PlacemarkFolder) job.getJobObject();

                        if (!statusMessage.isEmpty() && statusMessage.compareTo(layerToUpdate.fileName) != 0)
                        {
                            String originalFileName = new File(statusMessage).getName();
                            // Rejecting empty, "." and ".." keeps the renamed file inside the temp
                            // dir.
                            if (!originalFileName.isEmpty() && !originalFileName.equals(".") && !originalFileName.equals(".."))
                            {
                                File cacheDir = FileUtils.getDownloadTempDir();
                                File destinationFile = new File(cacheDir.getPath(), originalFileName);
                                file.renameTo(destinationFile);

                                layerToUpdate.title = FilenameUtils.getBaseName(originalFileName);
                                layerToUpdate.fileName = destinationFile.getAbsolutePath();
                                layerToUpdate.update();
                            }
                        }
                    }
                }
            }

            // If the step has already been collected, the result is dropped and the processor is
            // not told.
            URLDownloadStep step = stepRef.get();
            if (step != null)
                step.onTaskResult(taskResult, message);
        }

        // We cancel the task when we need to cancel the job, but we still need to get to the job via onTaskResult()
        @Override
        protected void onCancelled(Object value)
        {
            // Cancelling is reported as paused, because halting a job is how a task gets
            // cancelled.
            BaseAsyncTask.ETaskResult taskResult = BaseAsyncTask.ETaskResult.PAUSED;

            URLDownloadStep step = stepRef.get();
            if (step != null)
                step.onTaskResult(taskResult, null);
        }

        JobUrlDownloadAsyncTask(String url, File destination, ImportJob jobToUpdate, URLDownloadStep step)
        {
            super(url, destination);
            job = jobToUpdate;
            // Only a weak reference is kept, so a task still running after cancellation does not
            // keep the step alive.
            stepRef = new WeakReference<URLDownloadStep>(step);
        }
    }
}
