/*
 * Imports a symbol set file into the database on a worker thread and records the result on its
 * import job. The constructor picks the directory and file name for the importer and builds an
 * ImportSymbolsAsyncTask, which start runs on the thread pool. The task broadcasts progress and
 * runs the importer against a DatabaseBridge tied to the symbol set that shares the job's id. It
 * then calls onTaskResult through a weak reference; onTaskResult sets the job state and ends with
 * notifyStepComplete.
 */
package com.Allabex.JobProcessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.ImportExport.DProgressImpl;
import com.Allabex.ImportExport.DatabaseBridge;
import com.Allabex.ImportExport.Generated.DImporter;
import com.Allabex.ImportExport.Generated.ImporterError;
import com.Allabex.ImportExport.Generated.ImporterSettings;
import com.Allabex.ImportExport.IProgressListener;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.SymbolSet;
import com.Allabex.R;
import com.Allabex.UI.FileFilters;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class ImportSymbolStep extends JobProcessingStep {

    public ImportSymbolStep(UUID jobId, ProcessingStepObserver observer) {
        super(jobId, observer);
        ImportJob importJob = this.getImportJob();

        String importFilePath = importJob.getTempFilePath();
        File importFile = importJob.getDestinationFile();
        Log.i("ImportSymbolStep", "Create ImportSymbolStep from: " + importFilePath + " " + importFile);

        String outputPath = null;
        String fileName = "";

        // The extension gets a leading period so it can be compared with ".kmz" and
        // FileFilters.SYMBOLS_FILE_EXTENSION in that form. For those files, the importer reads a
        // directory beside the destination named after the temp file without its extension
        // (symbols.kmz gives .../symbols), and fileName stays empty.
        String extension = "." + FilenameUtils.getExtension(getImportJob().getDestinationFile().getAbsolutePath()).toLowerCase(Locale.US);
        if (extension.equals(".kmz") || extension.equals(FileFilters.SYMBOLS_FILE_EXTENSION)) {
            Uri zipUri = Uri.parse(importFilePath);
            Uri fileUri = Uri.fromFile(new File(zipUri.getPath()));
            String zipFileName = FileUtils.getFileNameFromUri(fileUri);

            // Returning early leaves asyncTask null, so start reports FAILED.
            if (zipFileName == null) {
                Log.e("ImportSymbolStep","Error: `zipFileName` is null");
                return;
            }

            int periodIndex = zipFileName.lastIndexOf(".");
            if (periodIndex < 0) {
                Log.e("ImportSymbolStep","Error: could not find file extension");
                return;
            }

            String zipFolderName = zipFileName.substring(0,periodIndex);
            outputPath = importFile.getParentFile().getAbsolutePath() + "/" + zipFolderName;

        } else {
            // Any other file is read directly; the task rebuilds its path as parentPath + "/" +
            // fileName.
            File importFileFile = getImportJob().getDestinationFile();
            fileName = importFileFile.getName();
            outputPath = importFileFile.getParent();
        }

        this.asyncTask = new ImportSymbolsAsyncTask(getImportJob(), outputPath, fileName, this);
    }


    @Override
    public boolean start() {
        // With no task, the constructor could not work out the path, so the step fails at once
        // with the default parse error.
        if (this.asyncTask == null) {
            onTaskResult(BaseAsyncTask.ETaskResult.FAILED, null);
            return true;
        }
        ((ImportSymbolsAsyncTask) this.asyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{getImportJob().getDestinationFile()});
        return true;
    }

    // -----------------------------------------------------------------------------

    @Override
    protected final void onTaskResult(BaseAsyncTask.ETaskResult result, String error) {
        Log.i("ImportSymbolStep","handleTaskFinished");

        ImportJob importJob = getImportJob();

        // There are no feature counts, folder changes or warning here. SUCCESS marks the job done,
        // FAILED marks it unknown with a default message, and any other result, such as PAUSED,
        // marks processing stopped.
        switch (result) {
            case SUCCESS:
                if (importJob != null) {
                    importJob.state = ImportJob.EJobState.eJobStateDone;
                    importJob.update();
                }
                break;
            case FAILED:
                if (error == null) {
                    error = AllabexMaps.getAppContext().getString(R.string.error_import_layer_parse);
                }

                if (importJob != null) {
                    importJob.state = ImportJob.EJobState.eJobStateUnknown;
                    importJob.update();
                }
                break;
            default:
                if (importJob != null) {
                    importJob.state = ImportJob.EJobState.eJobStateProcessingStopped;
                    importJob.update();
                }
                break;
        }

       // Runs for every result and passes no warning.
       super.notifyStepComplete(error, null);
    }

    // -----------------------------------------------------------------------------

    static class ImportSymbolsAsyncTask  extends BaseAsyncTask implements IProgressListener {

        /**
         * Null until background creates it, so a RequestCancel before that only cancels the
         * AsyncTask.
         */
        private DImporter importer;
        private DatabaseBridge databaseBridge;

        private ImportJob job;
        private ImporterError importerError = ImporterError.None;
        private String fileName;
        private String parentPath;

        // make a weak ref
        private WeakReference<ImportSymbolStep> stepRef;

        /**
         * Cancelled and normal ends both go through sendFinalResult, which passes the result on to
         * onTaskResult as given.
         */
        @Override
        protected void onCancelled(Object result) {
            this.sendFinalResult((ETaskResult) result);
        }

        @Override
        protected void  onPostExecute(Object result) {
            this.sendFinalResult((ETaskResult) result);
        }

        @Override
        protected void  onProgressUpdate(Object[] progress) {
            // The -1 sent at the start of background gets an empty text; other values, for example
            // 37, are sent as "37%".
            Integer[] values = (Integer[]) progress;

            Intent progressIntent = new Intent("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");
            int progressValue = values[0].intValue();
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE", progressValue);
            UUID objectId = job.id;
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", objectId);
            String progressText = "";
            if (progressValue >= 0)
                progressText = progressValue + "%";
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT", progressText);

            Context context = AllabexMaps.getAppContext();
            LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);
        }

        /**
         * Holds the step weakly so the running task does not keep it alive; if the step has been
         * collected, only the final broadcast is sent.
         */
        ImportSymbolsAsyncTask(ImportJob job, String parentPath, String fileName, ImportSymbolStep stepRef) {
            this.job = job;
            this.fileName = fileName;
            this.parentPath = parentPath;
            this.stepRef = new WeakReference<ImportSymbolStep>(stepRef);
        }

        private void sendFinalResult( ETaskResult result) {
            Context context = AllabexMaps.getAppContext();

            Intent progressIntent = new Intent("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");

            // 101 is past real 0–100 progress and, with the text Complete, signals the end to
            // receivers before onTaskResult runs.
            int progressValue = 101;
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE", progressValue);
            UUID objectId = job.id;
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", objectId);
            String progressText = "Complete";
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT", progressText);
            LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);

            // Send the result
            String error = null;
            // background counts ProIconsRemoved as success, so onTaskResult sees SUCCESS with the
            // notice as its error text and no warning.
            switch (this.importerError) {
                case CouldNotOpenFile:
                    error = context.getString(R.string.error_import_layer_notopen);
                    break;
                case NoCoordinateSystemFound:
                    error = context.getString(R.string.error_import_layer_nocoord);
                    break;
                case NoDataFound:
                    error = context.getString(R.string.error_import_layer_parse);
                    break;
                case ProIconsRemoved:
                    error = context.getString(R.string.pro_icons_removed);
                    break;
                default:
                    break;
            }

            ImportSymbolStep step = stepRef.get();
            if (step != null) {
                step.onTaskResult(result, error);
            }
        }

        @Override
        public void report(float value) {
            // The float progress is truncated, so 99.9 reports 99.
            this.publishProgress(new Integer[]{(int)value});
        }

        /**
         * cancel(false) leaves the worker running; the importer's requestCancel is what stops an
         * import in progress.
         */
        public void RequestCancel() {
            this.cancel(false);
            if (this.importer != null) {
                this.importer.requestCancel();
            }
        }

        @Override
        public final ETaskResult background(Object[] unused) {
            Log.i("ImportSymbolsAsyncTask","Background process begin");
            this.publishProgress(new Integer[]{-1});

            // No maps or folder are given; imported symbols go to the SymbolSet that has the same
            // id as the job, loaded through DatabaseHelper.
            this.databaseBridge = new DatabaseBridge(null, null, this.job, this.parentPath);
            this.databaseBridge.setSymbolSet(DatabaseHelper.getForId(SymbolSet.class, this.job.id));

            // Shapefiles stay off whatever the licence, and pro icons depend on the licence; the
            // third setting is true here, while the layer import passes false.
            ImporterSettings settings = new ImporterSettings(false,
                    false, // shapefiles not allowed
                    true,
                    LicensingManager.canImportProIcons());

            DProgressImpl progressImpl = new DProgressImpl(this);

            Log.i("ImportSymbolsAsyncTask","Import symbol start");
            this.importer = DImporter.create(this.databaseBridge, this.parentPath+"/"+this.fileName, settings, progressImpl);
            // No layer or feature totals are passed for a symbol import.
            this.importerError = this.importer.StartImport( 0L, 0L);

            // Saves on success or when only pro icons were dropped; other errors return FAILED
            // before the cancel check.
            if (ImporterError.None == this.importerError || ImporterError.ProIconsRemoved == this.importerError) {
                this.databaseBridge.save();
            }
            else {
                return ETaskResult.FAILED;
            }

            Log.i("ImportSymbolsAsyncTask", "Import symbol finished. `ImportSymbolAsyncTask` was cancelled: " + isCancelled());
            // A cancelled import that still returned without error keeps its saved data and
            // reports PAUSED.
            if (this.isCancelled()) {
                return ETaskResult.PAUSED;
            }

            return ETaskResult.SUCCESS;
        }
    }
}
