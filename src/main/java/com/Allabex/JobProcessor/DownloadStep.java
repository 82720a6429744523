/*
 * Base step for downloading an import job's file. start checks that the job can be loaded and that
 * its destination folder exists, then passes the job to a subclass's startDownloadTask. The
 * subclass's task later reports through onTaskResult, which moves the job to unzipping, processing
 * or download-stopped and then notifies the observer that the step has ended.
 */
package com.Allabex.JobProcessor;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.ImportJob;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.util.UUID;

public abstract class DownloadStep extends JobProcessingStep {
    @Override
    public final boolean start() {
        ImportJob jobObject = getImportJob();
        // With no job to act on, the step ends with no error message and start reports false.
        if (jobObject == null) {
            notifyStepComplete(null, null);
            return false;
        }

        File externalMapsDir = jobObject.getDestinationFile().getParentFile();
        // The download has nowhere to be written without the destination's parent folder, so the
        // job is marked stopped and saved before the observer gets a localized message.
        if (!externalMapsDir.exists()) {
            jobObject.state = ImportJob.EJobState.eJobStateDownloadStopped;
            jobObject.update();
            notifyStepComplete(AllabexMaps.getAppContext().getResources().getString(R.string.missing_external_folder_message), null);
            return false;
        }

        AllabexMaps.getCurrentInstance().getMapDataManager();

        // The String this returns is not used here.
        startDownloadTask(jobObject);
        return true;
    }

    protected abstract String startDownloadTask(ImportJob jobObject);

    @Override
    protected final void onTaskResult(BaseAsyncTask.ETaskResult result, String errorMessage) {
        ImportJob jobObject = getImportJob();
        if (jobObject != null) {
            switch (result) {
                case SUCCESS:
                    // Archives are unzipped first; everything else goes straight to processing.
                    String fileName = jobObject.getFileName();
                    // For example, a name classed as KMZ moves the job to eJobStateUnzipping,
                    // while a name of any type not listed here moves it to eJobStateProcessing.
                    if (FileUtils.GetFileTypeForFile(fileName) == FileUtils.EMapFileType.eMapFileTypeZIP ||
                            FileUtils.GetFileTypeForFile(fileName) == FileUtils.EMapFileType.eMapFileTypeKMZ ||
                            FileUtils.GetFileTypeForFile(fileName) == FileUtils.EMapFileType.eMapFileTypeAllabexSymbols) {
                        jobObject.state = ImportJob.EJobState.eJobStateUnzipping;
                        new StringBuilder("updated state to ready to unzip, JobId:").append(jobObject.id);
                    } else {
                        jobObject.state = ImportJob.EJobState.eJobStateProcessing;

                        new StringBuilder("updated state to Processing, JobId:").append(jobObject.id);
                    }
                    jobObject.update();
                    break;
                case FAILED:
                    jobObject.state = ImportJob.EJobState.eJobStateDownloadStopped;
                    jobObject.update();
                    break;
                // Results other than SUCCESS and FAILED leave the job state untouched, but the
                // observer is still notified below.
                default:
                    break;
            }
        }
        // This runs even when the job could not be loaded, so each call to onTaskResult ends the
        // step for the observer.
        notifyStepComplete(errorMessage, null);
    }

    DownloadStep(UUID jobObjectId, ProcessingStep.ProcessingStepObserver observer) {
        super(jobObjectId, observer);
    }
}
