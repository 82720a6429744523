/*
 * Moves import jobs from the job queue through their download, unzip and processing steps, running
 * only one step at a time through a single shared instance. process() scans every stored job and
 * starts a step for an active job whenever currentStep is empty. Each step reports back through
 * stepComplete(), which clears currentStep, re-examines that step's job so it can move to its next
 * state, and then calls process() again so the queue keeps moving. A flag in the default shared
 * preferences records whether processing ended normally; if a run leaves it false, the first
 * process() call of the next run stops every active job instead of restarting it. The UI learns of
 * changes through local broadcasts that refresh the list or show an error.
 */
package com.Allabex.JobProcessor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.ImportJob;
import com.Allabex.R;

import java.util.Collections;
import java.util.List;

/**
 * This class is used to process jobs in the Job Queue.
 * Processing jobs includes downloading, unzipping and map import.
 * This class only processes one job at a time, launching a new processing step as each step completes.
 */
public class JobProcessor implements ProcessingStep.ProcessingStepObserver
{
    private static final String LOG_TAG = "JobProcessor";
    /**
     * Preferences key for the "processing ended normally" flag; it is written false while steps
     * are running and true once nothing is left to do.
     */
    private static final String PROCESSING_COMPLETED_NORMALLY_KEY = "PROCESSING_COMPLETED_NORMALLY_KEY";

    /**
     * Created lazily by instance() and reused for the life of the process, so currentStep, paused
     * and firstRun are shared by every caller.
     */
    private static JobProcessor sInstance = null;
    /**
     * Broadcast with no extras whenever the job list may have changed, so listeners re-read the
     * jobs themselves.
     */
    public static final String UPDATE_LIST_ITEMS = "com.Allabex.JobProcessor.UPDATE_LIST_ITEMS";
    /**
     * Carries the message text in ERROR_MESSAGE_EXTRA and, only when one was given, a title in
     * ERROR_MESSAGE_TITLE_EXTRA.
     */
    public static final String DISPLAY_ERROR_MESSAGE = "com.Allabex.JobProcessor.DISPLAY_ERROR_MESSAGE";
    public static final String ERROR_MESSAGE_EXTRA = "com.Allabex.JobProcessor.ERROR_MESSAGE_EXTRA";
    public static final String ERROR_MESSAGE_TITLE_EXTRA = "ERROR_MESSAGE_TITLE_EXTRA";

    /**
     * The single step now running; while it is non-null, no other job's step is started, and only
     * stepComplete() sets it back to null.
     */
    private JobProcessingStep currentStep = null;
    /**
     * While true, processJobs() returns at once, so no step is started and no finished job is
     * deleted; a running step is not cancelled.
     */
    private Boolean paused = false;
    /**
     * Makes the crash-recovery check in process() run only on the first call after the process
     * starts.
     */
    private boolean firstRun = true;

    public static JobProcessor instance()
    {
        if (sInstance == null)
        {
            sInstance = new JobProcessor();
        }
        return sInstance;
    }

    /**
     * Pausing only blocks new steps; unpausing calls process() right away so queued work picks up
     * again.
     */
    public void pauseProcessor(boolean pause)
    {
        paused = pause;
        if (!paused)
        {
            process();
        }
    }

    private static void sendUpdateListItemsBroadcast()
    {
        Intent intent = new Intent(UPDATE_LIST_ITEMS);
        LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Returns true when at least one job is in an active state and either got a step here or
     * already has one running. Example with no current step and jobs [Done, Downloading,
     * Unzipping]: the Done job is deleted, the Downloading job gets a download step, and the
     * Unzipping job only sets active because a step now exists; the result is true.
     */
    private boolean processJobs(List<ImportJob> jobs)
    {
        // if active is true then a job is being processed
        boolean active = false;

        if (paused) {
            return active;
        }

        String.format("processing %d jobs -- Start -- ", jobs.size());

        for (ImportJob job : jobs)
        {
            // Jobs with no state are skipped and never counted as active.
            if (job.state == null)
                continue;

            String.format("-- Processing job-- Type:%s State:%s  File:%s id:%s ", job.importJobType.toString(), job.state.toString(), job.getFileName() != null ? job.getFileName() : "error - no file name", job.id.toString());

            switch(job.state)
            {
                case eJobStateUnzipping:
                {
                    // Only the first active job found gets a step; later active jobs just mark the
                    // queue as busy and wait.
                    if (currentStep == null)
                    {
                        currentStep = new UnzipStep(job.id, this);
                        currentStep.start();
                    }
                    active = true;
                    break;
                }
                case eJobStateDownloading:
                {
                    if (currentStep == null)
                    {
                        // A null step (bad URI or unsupported scheme) leaves the job in the
                        // Downloading state and does not count it as active.
                        DownloadStep downloadStep = createDownloadStep(job);
                        if(downloadStep != null)
                        {
                            currentStep = downloadStep;
                            currentStep.start();
                            active = true;
                        }
                    }
                    else
                    {
                        active = true;
                    }
                    break;
                }
                case eJobStateProcessing:
                {
                    if (currentStep == null)
                    {
                        // The job itself supplies the step used for its processing stage.
                        currentStep = job.getProcessingStep(this);
                        currentStep.start();
                    }
                    active = true;
                    break;
                }
                case eJobStateDone:
                {
                    // Finished jobs are removed from the queue the next time a scan reaches them.
                    job.delete();
                    break;
                }
                case eJobStateDownloadStopped:
                case eJobStateUnzipStopped:
                case eJobStateProcessingStopped:
                {
                    // Stopped jobs stay stopped until they are resumed.
                    break;
                }
                default:
                {
                    // Any other state, such as unknown, is logged and the job is left in place.
                    Log.e(LOG_TAG, "Uhandled Job state:" + job.state.toString());
                    break;
                }
            }
        }
        String.format("processing %d jobs -- Done -- ", jobs.size());
        return active;
    }

    /**
     * Returns whether work is under way, and the caller uses that to decide whether to send its
     * own list update. In the crash-recovery path, active keeps its starting value of true, so the
     * method returns true and broadcasts even though no step was started.
     */
    public boolean process()
    {
        boolean active = true;
        boolean stoppedAfterCrash = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance()).edit();

        if (firstRun)
        {
            firstRun = false;

            // Defaults to true when the key was never written, so a first launch is not treated as
            // a crash.
            boolean processingCompletedNormally = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance()).getBoolean(PROCESSING_COMPLETED_NORMALLY_KEY, true);
            if (!processingCompletedNormally)
            {
                // App was shut down in the middle of processing. If we don't stop everything in the processing queue,
                // the app may attempt the same processing that caused a crash before, and just keep crashing.
                Log.e(LOG_TAG, "PDF shut down unexpected in the middle processing. Stopping all processing to avoid a crash loop");

                // Active jobs are moved to their matching stopped state and saved, so the user can
                // resume each one on its own; jobs in other states are left as they are.
                List<ImportJob> jobs = ImportJob.getAllJobs();
                if (jobs != null && !jobs.isEmpty())
                {
                    for (ImportJob job : jobs)
                    {
                        if (job.state != null)
                        {
                            switch (job.state)
                            {
                                case eJobStateDownloading:
                                {
                                    job.state = ImportJob.EJobState.eJobStateDownloadStopped;
                                    job.update();
                                    break;
                                }
                                case eJobStateUnzipping:
                                {
                                    job.state = ImportJob.EJobState.eJobStateUnzipStopped;
                                    job.update();
                                    break;
                                }
                                case eJobStateProcessing:
                                {
                                    job.state = ImportJob.EJobState.eJobStateProcessingStopped;
                                    job.update();
                                    break;
                                }
                            }
                        }
                    }
                }
                // No step is started on this call; the flag is reset below so the following call
                // processes normally.
                stoppedAfterCrash = true;
            }
        }

        if (!stoppedAfterCrash)
        {
            active = processJobs(ImportJob.getAllJobs());

            if (active)
            {
                // Mark processing as incomplete; stepComplete() marks it complete once nothing is left to process.
                editor.putBoolean(PROCESSING_COMPLETED_NORMALLY_KEY, false);
            }
        }
        else
        {
            // Reset so that a later crash-free call does not trigger the stop-everything path
            // again.
            editor.putBoolean(PROCESSING_COMPLETED_NORMALLY_KEY, true);
        }
        // apply() saves asynchronously, so the flag may not yet be on disk if the process dies
        // right after this.
        editor.apply();

        if (active)
        {
            sendUpdateListItemsBroadcast();
        }

        return active;
    }

    /**
     * Moves an active job to its stopped state, saving it only if the state changed. It cancels
     * the current step only when that step belongs to this job, and returns true only in that
     * case. With wait true, the call blocks until the step's task stops running.
     */
    public boolean haltProcessingForJob(ImportJob job, boolean wait)
    {
        if (job != null)
        {
            Log.i(LOG_TAG, "haltProcessingForJob jobID:" + job.id + "  State is:" + job.state);
            ImportJob.EJobState oldState = job.state;

            switch (job.state)
            {
                case eJobStateUnzipping:
                {
                    job.state = ImportJob.EJobState.eJobStateUnzipStopped;
                    break;
                }
                case eJobStateDownloading:
                {
                    job.state = ImportJob.EJobState.eJobStateDownloadStopped;
                    break;
                }
                case eJobStateProcessing:
                {
                    job.state = ImportJob.EJobState.eJobStateProcessingStopped;
                    break;
                }
            }

            // Avoids a redundant write when the job was already stopped or in another state.
            if(!job.state.equals(oldState))
            {
                job.update();
            }

            // Steps are matched to jobs by id, so halting a queued job does not disturb the step
            // of a different job that is running.
            if (currentStep != null && job.id.equals(currentStep.jobId))
            {
                // Only cancel the step if it actually applies to this job
                Log.i(LOG_TAG, "haltProcessingForJob cancelling current step (id:" + job.id + ")");
                currentStep.cancel(wait);
                Log.i(LOG_TAG, "haltProcessingForJob cancelling current step done");
                return true;
            }
        }
        else
        {
            Log.e(LOG_TAG, "haltProcessingForJob job is null");
        }

        return false;
    }

    /**
     * Puts a stopped job back into its active state and saves it, then scans only this job. That
     * scan starts its step only if no other step is running; otherwise the job waits its turn in a
     * later process().
     */
    public void resumeProcessingForJob(ImportJob job)
    {
        if (job != null)
        {
            Log.i(LOG_TAG, "Resuming Map Processing, job state is: " + job.state);
            ImportJob.EJobState oldState = job.state;
            switch (job.state)
            {
                case eJobStateUnzipStopped:
                {
                    job.state = ImportJob.EJobState.eJobStateUnzipping;
                    break;
                }
                case eJobStateDownloadStopped:
                {
                    job.state = ImportJob.EJobState.eJobStateDownloading;
                    break;
                }
                case eJobStateProcessingStopped:
                {
                    job.state = ImportJob.EJobState.eJobStateProcessing;
                    break;
                }
            }
            // If the job was not stopped, nothing is saved or started.
            if(oldState != job.state)
            {
                job.update();
                List<ImportJob> jobs = Collections.singletonList(job);
                processJobs(jobs);
            }
        }
    }

    /**
     * Active jobs are halted (blocking until their task stops) and stopped jobs are resumed; for
     * any other state the method returns without running the queue or sending a broadcast.
     */
    public void toggleProcessingForJob(ImportJob job)
    {
        if (job != null)
        {
            switch (job.state)
            {
                case eJobStateUnzipping:
                case eJobStateDownloading:
                case eJobStateProcessing:
                {
                    haltProcessingForJob(job, true);
                    break;
                }
                case eJobStateUnzipStopped:
                case eJobStateDownloadStopped:
                case eJobStateProcessingStopped:
                {
                    resumeProcessingForJob(job);
                    break;
                }
                default:
                {
                    return;
                }
            }

            boolean processing = process();
            if (!processing)
            {
                // If process() decided to start a new step immediately, that step will take care of sending an update once
                // it completes. Otherwise, send an update now.
                sendUpdateListItemsBroadcast();
            }
        }
    }

    /**
     * Chooses the step by URI scheme, ignoring case: http, https and ftp get a URLDownloadStep and
     * dropbox gets a DropboxDownloadStep. Any other scheme, or none, gives null.
     */
    private DownloadStep createDownloadStep(ImportJob job)
    {
        DownloadStep downloadStep = null;
        Uri uri;

        try
        {
            // Uri.parse throws NullPointerException when the job has no source URI, which is the
            // case handled below.
            uri = Uri.parse(job.getSourceUri());
        }
        catch (NullPointerException e)
        {
            Log.e(LOG_TAG, "exception parsing source URI in createDownloadStep", e);

            String errorMessage =
                    AllabexMaps.getCurrentInstance().getString(R.string.error_reading_network_address, job.getSourceUri());

            // Delete an invalid job, otherwise this will repeat every time the file queue is processed
            job.delete(true);
            // Sends the error through the normal completion path; with no step running, this calls
            // process() again before the current scan has finished.
            this.stepComplete(null, errorMessage, null);
            return null;

        }

        // getScheme() returns null for a relative URI, so none of the comparisons match and the
        // result is null.
        String scheme = uri.getScheme();

        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "ftp".equalsIgnoreCase(scheme))
        {
            downloadStep = new URLDownloadStep(job.id, this);
        }
        else if ("dropbox".equalsIgnoreCase(scheme))
        {
            downloadStep = new DropboxDownloadStep(job.id, this);
        }

        return downloadStep;
    }

    /**
     * The order matters: currentStep is cleared first so the finished step's job can start its
     * next step right away. The error is broadcast, the job is re-examined, and only if no new
     * step began is the whole queue processed. If process() also finds nothing active, the list is
     * refreshed and the flag is set back to true.
     */
    @Override
    public void stepComplete(ProcessingStep processingStep, String errorMessage, String errorTitle)
    {
        // A null step stays null here; that happens when createDownloadStep reports an error with
        // no step.
        JobProcessingStep completedAsJobStep = (JobProcessingStep)processingStep;

        if (processingStep != null)
        {
            String.format("StepComplete: jobId:%s", completedAsJobStep.jobId.toString());
        }

        // A late report from a step that is no longer current, such as one cancelled after another
        // started, leaves the running step in place.
        if (completedAsJobStep == currentStep)
        {
            currentStep = null;
        }

        // An empty message is treated the same as no error.
        if (errorMessage != null && !errorMessage.isEmpty())
        {
            Intent intent = new Intent(DISPLAY_ERROR_MESSAGE);
            intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);

            if (errorTitle != null)
            {
                intent.putExtra(ERROR_MESSAGE_TITLE_EXTRA, errorTitle);
            }
            LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(intent);
        }

        if (completedAsJobStep != null)
        {
            // Process the job of the completed step again so it moves on to its next state
            ImportJob job = completedAsJobStep.getImportJob();
            if(job != null)
            {
                List<ImportJob> jobs = Collections.singletonList(job);
                processJobs(jobs);
            }
        }

        if (currentStep == null)
        {
            // We don't have another step in the works, continue processing the queue. If process() kicks off another step, that step will
            // send an update to the list view once it completes.
            boolean processing = process();

            if (!processing)
            {
                // Tell the list view to update in case we finished the last job
                sendUpdateListItemsBroadcast();

                // Marks this run as finished cleanly, so the next launch does not stop all jobs.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance()).edit();
                editor.putBoolean(PROCESSING_COMPLETED_NORMALLY_KEY, true);
                editor.apply();
            }
        }
    }
}
