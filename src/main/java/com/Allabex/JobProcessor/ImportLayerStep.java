/*
 * Imports a layer file into the database on a worker thread and records the outcome on its import
 * job. The constructor works out which directory and file name the importer should read, then
 * builds an ImportLayerAsyncTask, which start runs on the thread pool. The task broadcasts
 * progress and runs the importer through a DatabaseBridge. When it ends, it calls back into
 * handleTaskFinished through a weak reference. handleTaskFinished sets the job state, may move
 * imported subfolders to the root, and ends every path with notifyStepComplete.
 */
package com.Allabex.JobProcessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Geofencing.GeofencingService;
import com.Allabex.ImportExport.DProgressImpl;
import com.Allabex.ImportExport.DatabaseBridge;
import com.Allabex.ImportExport.Generated.DImporter;
import com.Allabex.ImportExport.Generated.ImporterError;
import com.Allabex.ImportExport.Generated.ImporterSettings;
import com.Allabex.ImportExport.IProgressListener;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class ImportLayerStep extends JobProcessingStep {

    private int trackCount = 0;
    private int lineCount = 0;
    private int placemarkCount = 0;
    private int polygonCount = 0;

    /**
     * The feet flag is passed through unchanged as the first importer setting. Only the first map
     * that shows the job's layer is used; when the layer is on no map, the list given to the task
     * holds a single null.
     */
    public ImportLayerStep(UUID jobId, ProcessingStepObserver observer, boolean feet) {
        super(jobId, observer);
        PlacemarkFolder folder = (PlacemarkFolder)getImportJob().getJobObject();
        List<Map> maps = MapLayer.getMapsForLayer(folder);
        Map map = maps.size() > 0 ? maps.get(0) : null;

        Log.i("ImportExport.LayerStep", "Create ImportLayerStep from " + getImportJob().getTempFilePath() + " " + getImportJob().getDestinationFile());
        String outputPath = null;
        String fileName = "";

        // For kmz and zip archives, the importer reads a directory beside the destination file,
        // named after the temp file without its extension, and fileName stays empty. Example:
        // destination /data/imports/a.kmz and a temp file name of survey.kmz give outputPath
        // /data/imports/survey, so the task later opens /data/imports/survey/.
        String extension = FilenameUtils.getExtension(getImportJob().getDestinationFile().getAbsolutePath()).toLowerCase(Locale.US);
        if (extension.equals("kmz") || extension.equals("zip")) {
            File zipFile = getImportJob().getDestinationFile();
            Uri zipUri = Uri.parse(getImportJob().getTempFilePath());
            Uri fileUri = Uri.fromFile(new File(zipUri.getPath()));
            String zipFileName = FileUtils.getFileNameFromUri(fileUri);

            // Returning here leaves asyncTask null, so start reports FAILED instead of running an
            // import.
            if (zipFileName == null) {
                Log.e("ImportExport.LayerStep","Error: `zipFileName` is null");
                return;
            }

            // lastIndexOf keeps inner periods: for my.survey.kmz the folder name is my.survey.
            int periodIndex = zipFileName.lastIndexOf(".");
            if (periodIndex < 0) {
                Log.e("ImportExport.LayerStep","Error: could not find file extension");
                return;
            }
            String zipFolderName = zipFileName.substring(0,periodIndex);

            outputPath = zipFile.getParentFile().getAbsolutePath() + "/"+zipFolderName;

        } else {
            // Other formats are read directly; splitting the path into parent and name lets the
            // task rebuild the full destination path as parentPath + "/" + fileName.
            File importFile = getImportJob().getDestinationFile();
            fileName = importFile.getName();
            outputPath = importFile.getParent();
        }

        List<Map> mapList = new ArrayList<Map>();
        mapList.add(map);

        ImportLayerAsyncTask task = new ImportLayerAsyncTask(feet, getImportJob(), mapList, outputPath, fileName, this);

        this.asyncTask = task;
    }


    @Override
    public boolean start() {
        // A constructor that returned early leaves no task, so the step fails at once with the
        // default parse error and job state unknown; true is returned either way.
        if (this.asyncTask == null) {
            handleTaskFinished(BaseAsyncTask.ETaskResult.FAILED, null, null, 0, 0, 0, 0);
            return true;
        }
        ((ImportLayerAsyncTask)this.asyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{getImportJob().getDestinationFile()});

        return true;
    }

    @Override
    public boolean cancel( boolean mayInterruptIfRunning) {
        // The task is read into a local, so the lambda given to the base class acts on the task
        // present at the time of this call.
        ImportLayerAsyncTask anAsyncTask = (ImportLayerAsyncTask)this.asyncTask;
        super.cancel(mayInterruptIfRunning, () -> cancelTask (anAsyncTask));
        return true;
    }

    /**
     * Stops the AsyncTask and, once the import has started, the importer itself; see
     * RequestCancel.
     */
    private static boolean cancelTask( ImportLayerAsyncTask task) {
        task.RequestCancel();
        return true;
    }

    // -----------------------------------------------------------------------------

    protected final void handleTaskFinished(BaseAsyncTask.ETaskResult result,
                                      String error, String warning,
                                      int trackCount, int lineCount,
                                      int placemarkCount, int polygonCount) {
        Log.i("ImportExport.LayerStep","handleTaskFinished");

        ImportJob importJob = getImportJob();

        // SUCCESS, FAILED and every other result (such as PAUSED) each map to their own job state,
        // and notifyStepComplete runs after all of them.
        switch(result) {

        case SUCCESS: {

            // One broadcast covers the whole import and is sent only when the bridge counted at
            // least one track, line, placemark or polygon.
            if( trackCount > 0 || lineCount > 0 || placemarkCount > 0 || polygonCount > 0 )
            {
                // Notify listeners that multiple features were added.
                final Intent intent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");
                LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(intent);
            }

            PlacemarkFolder newFolder = null;
            // getImportJob queries the database afresh on each call; when it yields null, the
            // state update and the folder cleanup below are skipped.
            if (importJob != null) {
                importJob.state = ImportJob.EJobState.eJobStateDone;
                importJob.update();
                newFolder = (PlacemarkFolder) importJob.getJobObject();
            }


            // compare number of root items to number of unified items for root
            // if they're the same, bump items to the root and delete the new folder
            if (newFolder != null) {
                // The first list holds only the subfolders of the new folder, the second every
                // child item, so equal counts mean the folder holds nothing but subfolders.
                // Example: 3 subfolders and no other items give 3 == 3, so the subfolders move to
                // the root (null parent) and the wrapper folder is deleted; 3 subfolders plus 1
                // placemark give 3 vs 4, and nothing moves.
                List<FolderChild> rootFolderChildren = FolderChild.getChildrenForFolderOfType(newFolder.folderId, FolderItem.EFolderItemType.eFolderItemPlacemarkFolder);
                List<FolderChild> folderFolderChildren = FolderChild.getChildItemsForFolder(newFolder.folderId);

                int rootCount = rootFolderChildren != null ? rootFolderChildren.size() : 0;
                int folderChildrenCount = folderFolderChildren != null ? folderFolderChildren.size() : 0;
                // Without the non-zero check an empty folder would match 0 == 0 and be deleted.
                if ((folderChildrenCount != 0) &&
                        (rootCount == folderChildrenCount)) {
                    for (FolderChild folderChild : rootFolderChildren) {
                        FolderChild.moveItem(folderChild.childItemId, null, folderChild.type, false);
                    }

                    // The folder is deleted only after each of its subfolders has been moved out.
                    newFolder.delete();
                }
            }

            // Geofencing starts only after the job is marked done; the layer-based geofences
            // themselves were created by the task in background.
            if (importJob != null && importJob.addGeofences) {
                GeofencingService.Companion.startGeofencing();
            }

        }
        break;

        case FAILED:
            // A step whose task never ran arrives here with no message, so a generic parse error
            // is supplied.
            if (error == null) {
                error = AllabexMaps.getAppContext().getString(R.string.error_import_layer_parse);
            }

            if (importJob != null) {
                importJob.state = ImportJob.EJobState.eJobStateUnknown;
                importJob.update();
            }
            break;

        // Any other result, including the PAUSED returned after a cancelled import, marks
        // processing as stopped.
        default:
            if (importJob != null) {
                importJob.state = ImportJob.EJobState.eJobStateProcessingStopped;
                importJob.update();
            }
            break;
        }

        // The error and warning reach the observer unchanged; on a SUCCESS with ProIconsRemoved,
        // the error string carries that notice.
        super.notifyStepComplete(error, warning);
    }


    // -----------------------------------------------------------------------------

    static
    class ImportLayerAsyncTask extends BaseAsyncTask implements IProgressListener {

        /**
         * Set in background and read by RequestCancel from another thread; it stays null until the
         * import starts, so an early cancel only cancels the AsyncTask.
         */
        private DImporter importer;
        /**
         * Created in background and read afterwards in sendFinalResult for the feature counts;
         * null if the task was cancelled before background ran.
         */
        private DatabaseBridge databaseBridge;

        private final boolean settingsFlag;
        private ImportJob job;
        private ImporterError importerError = ImporterError.None;
        private String parentPath;
        private String fileName;
        private List<Map> maps;

        // make a weak ref
        private WeakReference<ImportLayerStep> stepRef;

        /**
         * Both the cancelled and the normal end go through sendFinalResult, so the step is
         * notified either way; a task cancelled before it ran hands over a null result, which
         * sendFinalResult treats as FAILED.
         */
        @Override
        protected void onCancelled(Object result) {
            this.sendFinalResult((ETaskResult)result);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.sendFinalResult((ETaskResult)result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            // Values come from report and from the -1 published at the start of background; a
            // negative value gets an empty text, while for example 42 is sent as "42%".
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
         * Only a weak reference to the step is kept, so a running task does not keep the step
         * object alive.
         */
        ImportLayerAsyncTask(boolean feet, ImportJob job, List<Map> maps, String parentPath, String fileName, ImportLayerStep stepRef) {
            this.settingsFlag = feet;
            this.job = job;
            this.maps = maps;
            this.parentPath = parentPath;
            this.fileName = fileName;

            this.stepRef = new WeakReference<ImportLayerStep>(stepRef);
        }

        private void sendFinalResult( ETaskResult result)
        {
            Context context = AllabexMaps.getAppContext();
            Intent progressIntent = new Intent("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");

            // 101 lies past the 0–100 range of real progress and, with the text Complete, marks
            // the end for progress receivers; it is broadcast before the step learns the result.
            int progressValue = 101;
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE", progressValue);
            UUID objectId = job.id;
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", objectId);
            String progressText = "Complete";
            progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT", progressText);

            // Send the result.
            String error = null;
            String warning = null;
            LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);

            // Maps the importer's outcome to user text. background counts ProIconsRemoved as
            // success, so it yields a SUCCESS result whose error string is the notice and whose
            // warning is the alert title.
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
                    warning = context.getString(R.string.alert);
                    break;
                default:
                    break;
            }

            // A null result, as from a task cancelled before it ran, is reported as FAILED.
            ETaskResult finalResult = result == null ? ETaskResult.FAILED : result;

            // If the step has already been collected, only the broadcast above is sent. A task
            // cancelled before background() ran has no bridge and counted nothing.
            ImportLayerStep step = stepRef.get();
            DatabaseBridge bridge = this.databaseBridge;
            if (step != null) {
                step.handleTaskFinished(finalResult, error, warning,
                        bridge != null ? bridge.mTrackCount : 0,
                        bridge != null ? bridge.mLineCount : 0,
                        bridge != null ? bridge.mPlacemarkCount : 0,
                        bridge != null ? bridge.mPolygonCount : 0);
            }
        }


        @Override
        public void report(float value) {
            // The float progress is truncated, so 99.9 reports 99.
            this.publishProgress(new Integer[]{(int)value});
        }

        /**
         * cancel(false) does not interrupt the worker thread; the importer's own requestCancel is
         * what lets a running import stop early. Before the importer exists, only the AsyncTask's
         * cancelled flag is set.
         */
        public void RequestCancel() {
            this.cancel(false);
            if (this.importer != null) {
                this.importer.requestCancel();
            }
        }

        @Override
        public final ETaskResult background(Object[] unused) {
            Log.i("ImportExport.AsyncTask","Background process begin");

            // Sends -1 first, which onProgressUpdate shows with an empty text, until the importer
            // reports real values.
            this.publishProgress(new Integer[]{-1});

            PlacemarkFolder folder = (PlacemarkFolder) this.job.getJobObject();
            this.databaseBridge = new DatabaseBridge(this.maps, folder, this.job, this.parentPath);

            final boolean canUseShapeFiles = LicensingManager.canUseShapeFiles();

            // The constructor's feet flag, the shapefile licence and the pro-icon licence become
            // importer settings; the third setting is false here, while the symbol import passes
            // true.
            ImporterSettings settings = new ImporterSettings(this.settingsFlag, canUseShapeFiles, false, LicensingManager.canImportProIcons());
            DProgressImpl progressImpl = new DProgressImpl(this);

            // layer count and feature count of the first imported layer
            long maxLayers = this.job.getImportedLayers().size();
            // maxFeatures counts the placemarks plus lines of only the first imported layer, and
            // is 0 when the job has none. Example: two imported layers, the first holding 10
            // placemarks and 5 lines, give maxLayers 2 and maxFeatures 15.
            long maxFeatures;
            Iterator<PlacemarkFolder> layerIterator = this.job.getImportedLayers().iterator();
            if (layerIterator.hasNext())
            {
                 PlacemarkFolder layer = layerIterator.next();
                 maxFeatures = FolderChild.countChildrenForFolderOfType( layer.folderId, FolderItem.EFolderItemType.eFolderItemPlacemark)
                         + FolderChild.countChildrenForFolderOfType( layer.folderId, FolderItem.EFolderItemType.eFolderItemLine);
            }
            else {
                 maxFeatures = 0L;
            }

            Log.i("ImportExport.AsyncTask","Import start");
            // The importer reads parentPath + "/" + fileName: the destination file itself for
            // plain formats, or the directory chosen in the constructor for archives, where
            // fileName is empty.
            this.importer = DImporter.create(this.databaseBridge, this.parentPath+"/"+this.fileName, settings, progressImpl);
            this.importerError = this.importer.StartImport( maxLayers, maxFeatures);

            // Data is saved only when the import succeeded or only dropped pro icons; any other
            // error returns FAILED before the cancel check and leaves importerError for
            // sendFinalResult to turn into text.
            if (this.importerError == ImporterError.None || this.importerError == ImporterError.ProIconsRemoved) {
                this.databaseBridge.save();

                if (this.job.addGeofences) {
                    this.databaseBridge.createLayerBasedGeofences();
                }
            }
            else {
                return ETaskResult.FAILED;
            }

            Log.i("ImportExport.AsyncTask","Import finished. `ImportLayerAsyncTask` cancelled state: " + this.isCancelled());
            // A cancel after which the importer still returned without error keeps the saved data,
            // and the step is then told PAUSED rather than SUCCESS.
            if (this.isCancelled()) {
                return ETaskResult.PAUSED;
            }

            return ETaskResult.SUCCESS;
        }
    }
}
