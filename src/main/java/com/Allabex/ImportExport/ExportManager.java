/*
 * Runs one export for a map. startExport builds ExporterOptions and launches a
 * NativeExporterAsyncTask on the thread pool, which reports progress through the progress
 * fragment. On success, onExportFileFinished offers the produced file through a share sheet with
 * an SD card destination and, when enabled, a legacy Dropbox destination. A copy to a file goes
 * through copyToFile, after confirmOverwrite if the user approves, and a Dropbox upload ends in
 * onSendToDropboxFinished. Both paths record KML and Shapefile destinations as recently used and
 * call exportComplete on success. options and exportFile are shared state between these steps.
 */
package com.Allabex.ImportExport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.Allabex.AllabexMaps;
import com.Allabex.ImportExport.SAF.ShareWithExtension;
import com.Allabex.ImportMap.Dropbox.DropboxActivity;
import com.Allabex.ImportMap.Dropbox.SendDropboxFileCallback;
import com.Allabex.Model.ExporterOptions;
import com.Allabex.Model.Map;
import com.Allabex.Model.RecentlyUsed;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.CopyFileAsyncTask;
import com.Allabex.Utilities.CopyFileFinishedListener;

import java.io.File;

class ExportManager implements OnExportFileFinishedListener,
        SendDropboxFileCallback, CopyFileFinishedListener
{
    private ExportFeatureActivity activity = null;

    ExportFeatureProgressFragment progressFragment = null;

    private Map map = null;
    private ExporterOptions options = null;
    BaseExportToFileTask exporter = null;
    /**
     * Set from the constructor path and then replaced by the exporter's output file on success;
     * copyToFile copies from it.
     */
    File exportFile = null;
    /**
     * Where the export file was sent, e.g. a "dropbox" scheme uri; recorded as recently used once
     * the upload succeeds.
     */
    private Uri destinationUri = null;

    /**
     * A null filePath leaves exportFile null until the export task reports its output file.
     */
    ExportManager(Map map, ExportFeatureActivity activity, String filePath, ExportFeatureProgressFragment progressFragment)
    {
        this.map = map;
        this.activity = activity;
        this.progressFragment = progressFragment;

        if(filePath != null) {
            exportFile = new File(filePath);
        }
    }

    final void startExport()
    {
        options = ExporterOptions.GetOptionsForMap(map);

        /* If we cannot get the exporter options for this
         * map, null will be returned
         */
        if(options == null){ return; }

        // getExporter reads this.options, so it must run after options is assigned above.
        exporter = getExporter();
        // THREAD_POOL_EXECUTOR lets the export run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        exporter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onExportFileFinished(BaseAsyncTask.ETaskResult taskResult)
    {
        // Cancelled or failed exports do nothing here; only a successful export with an existing
        // output file is offered for sharing.
        if (taskResult == BaseAsyncTask.ETaskResult.SUCCESS)
        {
            exportFile = exporter.outputFile;

            if (exportFile == null || !exportFile.exists())
            {
                return;
            }

            if (exportFile != null)
            {
                ShareWithExtension shareWith = new ShareWithExtension(activity);

                //determine if legacy dropbox should be shown
                Context applicationContext = AllabexMaps.getCurrentInstance();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                // When the key is unset, the default is the current Dropbox login state, so a
                // logged-in user sees the legacy Dropbox option.
                boolean migratingFromDropbox = sharedPreferences.getBoolean("enable_legacy_dropbox", DropboxActivity.isLoggedIn());

                if (migratingFromDropbox)
                {
                    shareWith.addExtension(ExportFeatureDropboxActivity.class, R.string.legacy_dropbox, R.drawable.legacy_dropbox);
                }

                //add destination SD card
                shareWith.addExtension(SelectExportDirectoryActivity.class, R.string.sdcard, R.drawable.sdcard_black);

                shareWith.shareFile("application/xml", exportFile);
            }
        }
    }

    /**
     * Copies exportFile to file on a CopyFileAsyncTask behind a modal progress dialog, with this
     * class receiving onCopyFileFinished. The destination is added to the recently used list as
     * soon as the copy starts, before its result is known.
     */
    final void copyToFile(File file)
    {
        CopyFileAsyncTask copyToFile = new CopyFileAsyncTask(file, this);

        //Show dialog to the user
        copyToFile.setProgressDialog(ProgressDialog.show(activity,
                activity.getResources().getString(R.string.placemarks_export_progress_title),
                activity.getResources().getString(R.string.placemarks_export_progress_message)));

        //Execute the threaded write!
        copyToFile.execute(Uri.fromFile(exportFile));

        //Add an item to recently used
        recordRecentlyUsed(Uri.fromFile(file));
    }

    @Override
    public void onCopyFileFinished(BaseAsyncTask.ETaskResult taskResult)
    {
        // On failure only a toast is shown and exportComplete is not called, so the export screen
        // stays open.
        if (taskResult == BaseAsyncTask.ETaskResult.SUCCESS)
        {
            Toast.makeText(activity, activity.getString(R.string.file_export_successful_message), Toast.LENGTH_LONG).show();

            activity.exportComplete();
        }
        else
        {
            CharSequence fileExportFailureText = activity.getString(R.string.file_export_failed_message);
            Toast.makeText(activity, fileExportFailureText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener that branches on which. The message format receives the file
     * name, so a format like "Overwrite %s?" with file "a.kml" reads "Overwrite a.kml?".
     */
    final void confirmOverwrite(final File file)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = activity.getResources().getString(R.string.overwrite_placemarks_title);
        String no = activity.getResources().getString(R.string.no_button_text);
        String yes = activity.getResources().getString(R.string.yes_button_text);

        DialogInterface.OnClickListener listener = (dialog, which) -> onOverwriteChoice(file, dialog, which);

        builder.setTitle(title)
                .setPositiveButton(yes, listener)
                .setNegativeButton(no, listener);

        String fileName = file.getName();
        String messageFormat = activity.getResources().getString(R.string.overwrite_export_file_message);
        String message = String.format(messageFormat, fileName);

        builder.setMessage(message);
        builder.show();
    }

    private void onOverwriteChoice(File file, DialogInterface dialog, int which)
    {
        // Only the positive button starts the copy; the negative button and any other value leave
        // the dialog's dismissal as the whole effect.
        switch (which)
        {
            case AlertDialog.BUTTON_POSITIVE:
                // overwrite
                copyToFile(file);
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                // don't overwrite, do nothing
                break;
        }
    }
    /**
     * Must be set before the Dropbox upload finishes, or onSendToDropboxFinished records nothing.
     */
    final void setDestinationUri(Uri uri)
    {
        destinationUri = uri;
    }

    @Override
    public void onSendToDropboxFinished(boolean success)
    {
        // A failed upload neither records the destination nor completes the export.
        if(success)
        {
            if (destinationUri != null)
            {
                recordRecentlyUsed(destinationUri);
            }
            activity.exportComplete();
        }
    }

    /**
     * Only KML and Shapefile destinations are recorded. For example, a KML export with symbolsOnly
     * true is stored as eSymbolFile and without it as ePlacemarkFile, while CSV or GPX records
     * nothing. symbolsOnly reads the options field that getOptions has just filled.
     */
    final void recordRecentlyUsed(Uri uri)
    {
        // add the recently used here
        // we only import KML or Shapefiles
        if (getOptions().fileType == ExporterOptions.EExportedFileType.eKmlFormat ||
                getOptions().fileType == ExporterOptions.EExportedFileType.eShpFormat)
        {
            RecentlyUsed.ERecentlyUsedType recentlyUsedType = options.symbolsOnly ? RecentlyUsed.ERecentlyUsedType.eSymbolFile : RecentlyUsed.ERecentlyUsedType.ePlacemarkFile;
            ImportFeatureActivity.addToRecentList(uri, recentlyUsedType);
        }
    }


    /**
     * Loads options lazily so recordRecentlyUsed can read them even if startExport has not
     * assigned them.
     */
    private ExporterOptions getOptions(){
        if(options == null)
        {
            options = ExporterOptions.GetOptionsForMap(map);
        }
        return this.options;
    }

    /**
     * Builds a new task on each call; startExport keeps it in exporter, whose outputFile
     * onExportFileFinished later reads.
     */
    public BaseExportToFileTask getExporter()
    {
        return new NativeExporterAsyncTask(this, this.options, this.progressFragment, this.map);
    }
}
