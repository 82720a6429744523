/*
 * Extracts a job's downloaded temp archive. start() checks that the job still exists, that the
 * destination folder is present, that the license allows a zipped layer and that the temp path is
 * readable. It then picks an output directory, marks the job as unzipping and runs ExtractMapTask
 * on the thread pool. onTaskResult() moves the job on to processing (pointing a map at the first
 * accepted extracted file) or back to stopped on failure, and then notifies the observer.
 */
package com.Allabex.JobProcessor;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.FileImportManager;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.ZipExtractorTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/** 
 * This class is used to unzip the temp file associated with a job.
 */
public class UnzipStep extends JobProcessingStep
{
    /**
     * Set in start() and read in onTaskResult() to find the extracted files; it stays null if
     * start() returned before choosing a directory.
     */
    private String                      destinationPath = null;

    @Override
    public boolean start()
    {
        // Make sure the job still exists
        ImportJob job = getImportJob();
        if (job == null)
        {
            // Reporting with no error lets the processor clear this step and move on to the next
            // job.
            notifyStepComplete(null, null);
            return false;
        }

        if (!job.getDestinationFile().getParentFile().exists())
        {
            String errorMsg = AllabexMaps.getAppContext().getResources().getString(R.string.missing_external_folder_message);
            // Stopped jobs are left alone by the processor, so this job waits until the user
            // resumes it once the folder is back.
            job.state = ImportJob.EJobState.eJobStateUnzipStopped;
            job.update();
            notifyStepComplete(errorMsg, null);
            return false;
        }

        // If it's a layer and the temp file is a ZIP file, then the pro license is required
        boolean isZipPackage = FilenameUtils.getExtension(job.getTempFilePath()).toLowerCase(Locale.US).equals("zip");
        if(!LicensingManager.canUseShapeFiles() && job.isLayerJob() && isZipPackage)
        {
            String errorMsg = AllabexMaps.getAppContext().getResources().getString(R.string.error_import_layer_required_pro_for_shp);
            // The unknown state is only logged by the processor's scan, so this job is not started
            // again.
            job.state = ImportJob.EJobState.eJobStateUnknown;
            job.update();
            notifyStepComplete(errorMsg, null);
            return false;
        }

        // Get file from raw temp path
        File fileToUnzip;

        try
        {
            // Uri.parse throws NullPointerException when the job has no temp path; the job is then
            // deleted so it is not retried on every pass.
            Uri uri = Uri.parse(job.getTempFilePath());
            fileToUnzip = new File(uri.getPath());
        }
        catch (NullPointerException e)
        {
            Log.e("UnzipStep", "Failed to create file from zipfile temp path", e);

            // Delete the invalid job from the queue
            job.delete(true);

            String errorString = AllabexMaps.getAppContext().getResources().getString(R.string.could_not_read_zip_file);
            notifyStepComplete(errorString, null);
            return false;
        }

        // If we get here, we can unzip
        job.state = ImportJob.EJobState.eJobStateUnzipping;
        job.update();

        if (job.isMapJob())
        {
            // Map archives are extracted straight into the folder that holds the job's destination
            // file.
            destinationPath = job.getDestinationFile().getParentFile().getAbsolutePath();
        }
        else
        {
            // Set the destination path according to the job type
            String kmzFileName = FileUtils.getFileNameFromUri(Uri.fromFile(fileToUnzip));
            if (kmzFileName == null)
            {
                Log.e("UnzipStep", "Error: `kmzFileName` is null");
                String error = AllabexMaps.getAppContext().getResources().getString(R.string.could_not_read_the_file_to_import_into_pdf_maps_);
                job.state = ImportJob.EJobState.eJobStateUnzipStopped;
                job.update();
                notifyStepComplete(error, null);
                return false;
            }

            int index = kmzFileName.lastIndexOf(".");
            // A name with no dot cannot give a folder name, so the job is stopped with an error.
            if (index < 0)
            {
                String error = AllabexMaps.getAppContext().getResources().getString(R.string.could_not_read_the_file_to_import_into_pdf_maps_);
                job.state = ImportJob.EJobState.eJobStateUnzipStopped;
                job.update();
                notifyStepComplete(error, null);
                return false;
            }
            String kmzFileNameWithoutExtension = kmzFileName.substring(0, index);

            File destinationDirectory = job.getDestinationFile().getParentFile();
            destinationPath = destinationDirectory.getAbsolutePath() + "/" + kmzFileNameWithoutExtension;
        }

        // Make sure not to block on unzip, in case we need to cancel
        job = getImportJob();
        // Reading the job again confirms it still exists just before the task launches; if it does
        // not, start() returns false without notifying the observer.
        if(job != null)
        {
            asyncTask = new ExtractMapTask(destinationPath, this, job.id);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fileToUnzip.getAbsolutePath()});
            return true;
        }
        return false;
    }

    /**
     * SUCCESS moves the job to processing. For a map job, the map's temp path is pointed at the
     * first extracted file that the from-zip filter accepts, and if none is accepted the state is
     * still processing. FAILED moves the job to stopped. Any other result leaves the state
     * unchanged. In every case, the observer is notified with errorString.
     */
    @Override
    protected final void onTaskResult(BaseAsyncTask.ETaskResult result, String errorString)
    {
        ImportJob job = getImportJob();

        if(job != null)
        {
            switch (result)
            {
                case SUCCESS:
                {
                    job.state = ImportJob.EJobState.eJobStateProcessing;

                    // Set path to the map file
                    FileImportManager.ImportedFileFilter fileFilter = new FileImportManager.ImportedFileFilter(FileImportManager.ImportedFileFilter.FileFilterType.eFromZip);
                    if(destinationPath != null)
                    {
                        File initialUnzipFolder = new File(destinationPath);
                        // A null extension list with recursive set to true lists every file in all
                        // subfolders; which accepted file comes first depends on the listing
                        // order.
                        Iterable<File> zippedFiles = org.apache.commons.io.FileUtils.listFiles(initialUnzipFolder, null, true);
                        for(File file : zippedFiles)
                        {
                            if(fileFilter.accept(file))
                            {
                                if(job.isMapJob())
                                {
                                    Map mapToUpdate = (Map) job.getJobObject();
                                    mapToUpdate.tempFilePath = file.getAbsolutePath();
                                    mapToUpdate.update();
                                }
                                job.state = ImportJob.EJobState.eJobStateProcessing;
                                break;
                            }
                        }
                    }
                    job.update();

                    break;
                }
                case FAILED:
                {
                    job.state = ImportJob.EJobState.eJobStateUnzipStopped;
                    job.update();

                    break;
                }
            }
        }

        notifyStepComplete(errorString, null);
    }

    /**
     * Background extractor for this step: it broadcasts unzip progress for the job id and turns
     * errorMessageId into text before passing the result back through the weakly held step.
     */
    static class ExtractMapTask extends ZipExtractorTask
    {
        UUID                                jobId   = null;
        // Weak ref so we don't leak the job step in case the task keeps running after job was cancelled
        WeakReference<UnzipStep>            stepRef = null;

        @Override
        protected void onProgressUpdate(Integer[] progress)
        {
            Integer[] values = (Integer[]) progress;
            // An empty progress array sends no broadcast.
            if (values.length > 0)
            {
                AllabexMapsBaseApplication     app       = AllabexMaps.getCurrentInstance();

                Intent inProgressIntent = new Intent("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");
                inProgressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE", values[0]);
                inProgressIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", jobId);
                String progressText = String.format(app.getString(R.string.unzipping_progress_template), values[0]);
                inProgressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT", progressText);
                LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(inProgressIntent);
            }
        }

        @Override
        protected void onPostExecute(BaseAsyncTask.ETaskResult result)
        {
            BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult)result;
            // A negative errorMessageId means there is no error message.
            String errorString = (errorMessageId >= 0 ? AllabexMaps.getAppContext().getString(errorMessageId) : null);

            UnzipStep step = stepRef.get();
            if(step != null)
                step.onTaskResult(taskResult, errorString);
        }

        // We cancel the task when we need to cancel the job, but we still need to get to the job via onTaskResult()
        @Override
        protected void onCancelled(BaseAsyncTask.ETaskResult result)
        {
            BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult)result;
            // A cancelled extraction passes its result on with no error text, so a halted job is
            // not shown an error.
            UnzipStep step = stepRef.get();
            if(step != null)
                step.onTaskResult(taskResult, null);
        }

        ExtractMapTask(String destinationPath, UnzipStep step, UUID jobId)
        {
            super(destinationPath);
            stepRef = new WeakReference<>(step);
            this.jobId = jobId;
        }
    }

    public UnzipStep(UUID jobId, ProcessingStepObserver observer)
    {
        super(jobId, observer);
    }

}
