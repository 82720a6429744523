/*
 * Takes view or send intents that carry a Uri, waits for the app to finish initializing, then
 * imports or opens what the Uri points to. onNewIntent stores the Uri and MIME type in fields.
 * checkStoragePermissionThenOpen asks for storage permission when the Uri is a file Uri.
 * openUriByScheme then sends content Uris to a background copy and other known schemes to a
 * synchronous import. For a content import, a map record is made first, then
 * CopyFileToAppAsyncTask copies the stream into the map's file behind a progress dialog, and on
 * success hands the map or import file to RootViewActivity. Error paths show a dialog that
 * finishes the activity when dismissed.
 */
package com.Allabex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.Allabex.AllabexMapsImportFile.AllabexMapsImportFile;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;
import com.Allabex.NativeMapStore.MapStoreUtils;
import com.Allabex.NativeMapStore.ProductDetailsActivity;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.AllabexMapsPermissionActivity;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.ContentResolverUtils;
import com.Allabex.Utilities.CopyFileAsyncTask;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.GuiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class OpenFileWithAllabexMapsActivity extends AllabexMapsPermissionActivity {

    /**
     * Intent actions sent to RootViewActivity: OPEN_MAP goes with the map id in the MAP_ID extra,
     * and the import-file action goes with the source Uri extra.
     */
    public static final String OPEN_MAP = "com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_MAP";
    public static final String OPEN_AVENZAMAPS_IMPORT_FILE = "com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_AVENZAMAPS_IMPORT_FILE";


    // So we can access this in the permissions callback
    // if we don't have permission
    private Uri fileUri = null;
    private String mimeType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation handles the launching intent. On recreation the saved state is
        // non-null, so the same intent is not imported a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getAction() == Intent.ACTION_VIEW ||
                    intent.getAction() == Intent.ACTION_SEND) {
                onNewIntent(intent);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i("OpenWithMapsActivity", "onNewIntent " + intent.getAction() + " flags: " + intent.getFlags());

        // Kept in a field so that openFromContentProvider can later derive a file extension from
        // it.
        mimeType = intent.getType();

        Uri uri = intent.getData();

        if (uri == null) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // Try getting the Uri from the extras, as is the case when using an ACTION_SEND intent
                uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            }
        }

        // With no Uri in either the data or the extras there is nothing to open, and the activity
        // is left as it is.
        if (uri == null) {
            return;
        }

        fileUri = uri;

        // Opening waits until the application reports that it is initialized. The callback reads
        // fileUri, which is why the Uri is stored in a field before this call.
        GuiUtils.runAfterAllabexMapsAppicationIsIntialized(() ->
            OpenFileWithAllabexMapsActivity.this.checkStoragePermissionThenOpen());
    }

    private void checkStoragePermissionThenOpen() {
        // Only file-scheme Uris get the storage permission check. Content Uris are read through
        // the content resolver instead.
        if (fileUri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                acquirePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
                return;
            }
        }

        openUriByScheme();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 matches the request made in checkStoragePermissionThenOpen. A denial, or
        // an empty result array from an interrupted request, shows a toast and closes the
        // activity.
        if (requestCode == 2) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openUriByScheme();
            } else {
                Toast.makeText(this, R.string.accesing_sd_requires_permission, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void openUriByScheme() {
        Log.i("OpenWithMapsActivity", "PDFMaps is now initialized, finishing processing new intent. Uri=" + fileUri);

        String scheme = fileUri.getScheme();
        Log.i("OpenWithMapsActivity", "Open file, scheme is: " + scheme);

        // A content Uri is copied in the background, and the copy task finishes the activity
        // itself. The other schemes are handled synchronously, so the activity finishes at once, or
        // when the dialog for a failed import is dismissed.
        // Any other scheme does nothing and leaves the activity open.
        if (scheme.equalsIgnoreCase("content")) {
            openFromContentProvider(fileUri, mimeType);
        } else if (scheme.equalsIgnoreCase(getString(R.string.pdf_map_scheme)) ||
                scheme.equalsIgnoreCase(getString(R.string.allabex_map_scheme)) ||
                scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE) ||
                scheme.equalsIgnoreCase("http") ||
                scheme.equalsIgnoreCase("https")) {

            openMapFromUri(fileUri);
        }
    }

    private void openMapFromUri(Uri uri) {
        Log.i("OpenWithMapsActivity", "OpenFileFromUriScheme");

        // The checks run in this order: import files first, then map store links, and only then
        // the generic map import.
        if (AllabexMapsImportFile.isAllabexMapsImportFile(uri)) {
            startImportFileActivity(uri);
            finish();
            return;
        }

        if (MapStoreUtils.isMapStoreUri(this, uri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, ProductDetailsActivity.class);
            intent.putExtra("START_MAP_LIST_ON_INSTALL", true);
            startActivity(intent);
            finish();
            return;
        }

        // importMapFromUri returns null on failure. openMapInRootView then shows an error dialog
        // that finishes the activity on dismissal, so finish is called here only after a
        // successful import.
        Map map = FileImportManager.importMapFromUri(uri, null);

        openMapInRootView(map);
        if (map != null) {
            finish();
        }
    }

    private void startImportFileActivity(Uri uri) {
        // This only starts RootViewActivity with the import action. Each caller finishes this
        // activity itself.
        Intent intent = new Intent(this, RootViewActivity.class);
        intent.setAction(OPEN_AVENZAMAPS_IMPORT_FILE);
        intent.putExtra("com.Allabex.AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_SOURCE_URI", uri);
        startActivity(intent);
    }

    /**
     * A null map shows an error, and the activity finishes when it is dismissed.
     */
    private void openMapInRootView(Map map) {
        if (map == null) {
            showImportFailure("OpenFileFromFromFileScheme");
            return;
        }

        // Only the map id is passed, so RootViewActivity has to look the map up by that id.
        Intent intent = new Intent(this, RootViewActivity.class);
        intent.putExtra("MAP_ID", map.mapId);
        intent.setAction(OPEN_MAP);
        startActivity(intent);
    }

    /**
     * Builds an alert with a single button. When shouldFinishActivityAfterDismissal is true, the
     * dismiss listener finishes the activity, and it fires both for the OK button, which calls
     * dismiss, and for any other dismissal. Every call shown here passes true.
     */
    private void showErrorDialog(String error, boolean shouldFinishActivityAfterDismissal) {
        AlertDialog alert = (new AlertDialog.Builder(this)).create();

        alert.setTitle(R.string.error);
        alert.setMessage(error);
        alert.setIcon(R.drawable.warningyellow);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                (dialog, which) -> dismissDialog(alert, dialog, which)
        );

        if (shouldFinishActivityAfterDismissal) {
            alert.setOnDismissListener(dialog -> OpenFileWithAllabexMapsActivity.this.onErrorDialogDismissed(dialog));
        }

        alert.show();
    }

    private static void dismissDialog(AlertDialog alert, DialogInterface dialog, int which) {
        alert.dismiss();
    }

    private void onErrorDialogDismissed(DialogInterface dialog) {
        finish();
    }

    private void openFromContentProvider(Uri uri, String mimeType) {
        Log.i("OpenWithMapsActivity", "OpenFromContentProvider");

        // MEDIA_MOUNTED means mounted with read and write access, so a read-only or missing card
        // fails here. The check comes before any map record is created.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            showErrorDialog(getString(R.string.external_storage_sd_card_is_not_accessible_the_file_cannot_be_imported_into_pdf_maps_), true);
            return;
        }

        if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
            // A provider that refuses access ends the import with an error dialog before a stream
            // is opened or a record is made.
            if (!ContentResolverUtils.hasAccess(uri, this)) {
                showErrorDialog(getString(R.string.content_provider_blocked_access), true);
                return;
            }
        }

        File outFile;
        long inputSizeInBytes = FileUtils.GetFileSizeFromUri(uri, this);

        Map map = null;

        // Import files are copied to a local path and get no map record, which leaves map null for
        // the copy task. Any other file is imported as a map record first, and that record's file
        // becomes the copy target.
        if (AllabexMapsImportFile.isAllabexMapsImportFile(uri)) {
            outFile = FileUtils.getLocalFile(uri, false);
        } else {
            map = FileImportManager.importMapFromUri(uri, null);

            if (map == null) {
                showImportFailure("OpenFromContentProvider");
                return;
            }

            // Need to set proper file name
            MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();

            // Only the untitled default name is replaced. For example, a MIME type of
            // application/pdf gives the extension "pdf", so the name is built with ".pdf" and the
            // record is saved with update.
            if (map.fileName.equals(AllabexMaps.getCurrentInstance().getResources().getString(R.string.untitled_map))) {
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                map.fileName = mapDataManager.getFileNameWithExtensionForMap(map, "." + extension);
                map.update();
            }

            outFile = mapDataManager.getPDFFileForMapObject(map);
        }

        Log.i("OpenWithMapsActivity", String.format("Saving file to %s", outFile.getAbsolutePath()));

        ContentResolver resolver = getContentResolver();

        InputStream input;
        try {
            // The stream is opened here on the main thread, so an unreadable Uri is reported
            // before the progress dialog or the task exists.
            input = resolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            showErrorDialog(getString(R.string.could_not_read_the_file_to_import_into_pdf_maps_), true);
            return;
        }

        // If we opened the file successfully, read it and write to disk on a background thread.
        final CopyFileToAppAsyncTask copyFileTask = new CopyFileToAppAsyncTask(outFile, input, inputSizeInBytes, map, this);

        final ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setTitle(R.string.app_name_tm);
        progDialog.setMessage(getString(R.string.importing_map_file));
        progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and outside touches cannot close the dialog. The Cancel button is the only
        // way to stop the copy from here.
        progDialog.setCancelable(false);
        progDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
                (dialog, which) -> cancelCopyTask(copyFileTask, dialog, which)
        );
        copyFileTask.setProgressDialog(progDialog);
        progDialog.show();

        // THREAD_POOL_EXECUTOR lets the copy run alongside other AsyncTasks instead of queueing on
        // the default serial executor.
        copyFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
    }

    private static void cancelCopyTask(CopyFileToAppAsyncTask copyFileTask, DialogInterface dialog, int which) {
        // Cancelling leads to onCancelled, which deletes the partial file and its map record and
        // finishes the activity.
        copyFileTask.cancel(true);
    }

    /**
     * The dialog finishes the activity when it is dismissed.
     */
    private void showImportFailure(String method) {
        showErrorDialog(getString(R.string.pdf_maps_could_not_import_the_file), true);
        Log.e("OpenWithMapsActivity", method + ": importMapFromURI returned null");
    }

    /**
     * A static nested class holding the activity and the map only through weak references, so a
     * running copy keeps neither of them reachable. Each callback checks what is still there
     * before using it.
     */
    static class CopyFileToAppAsyncTask extends CopyFileAsyncTask {
        WeakReference<Map> mapRef;
        WeakReference<OpenFileWithAllabexMapsActivity> activityRef;

        CopyFileToAppAsyncTask(File to, InputStream input, long inputSizeInBytes, Map map, OpenFileWithAllabexMapsActivity activity) {
            super(to, input, inputSizeInBytes);

            this.mapRef = new WeakReference<>(map);
            this.activityRef = new WeakReference<>(activity);
        }

        // Runs on main thread
        @Override
        public final void onPostExecute(BaseAsyncTask.ETaskResult result) {
            super.onPostExecute(result);

            // If the activity is gone or finishing, the map record is not updated and nothing is
            // opened.
            OpenFileWithAllabexMapsActivity activity = activityRef.get();

            // The activity is gone or closing, nothing left to do
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (BaseAsyncTask.ETaskResult.SUCCESS.equals(result)) {
                Map map = mapRef.get();

                if (map != null) {
                    map.tempFilePath = Uri.fromFile(destination).toString();
                    map.update();

                    activity.openMapInRootView(map);

                } else {
                    // The import-file branch passes no map, so mapRef yields null and the copied
                    // file is handed over as an import file.
                    activity.startImportFileActivity(Uri.fromFile(destination));
                }
                activity.finish();
            } else {
                // The dialog finishes the activity when dismissed, so this branch does not call
                // finish itself.
                activity.showErrorDialog(activity.getString(R.string.an_error_occurred_importing_the_file_to_pdf_maps_), true);

                // The partly written output and the map record made for it are removed, so no
                // half-copied file or map without a file is left behind.
                if (destination.exists()) {
                    destination.delete();
                }
                Map map = mapRef.get();
                if (map != null) {
                    map.delete();
                }
            }
        }

        /**
         * Reached through cancelCopyTask, so the cleanup here does not depend on whether the
         * activity still exists.
         */
        @Override
        protected void onCancelled(BaseAsyncTask.ETaskResult result) {
            // The partial file and its map record are deleted whatever state the activity is in.
            if (destination.exists()) {
                destination.delete();
            }
            Map map = mapRef.get();
            if (map != null) {
                map.delete();
            }

            OpenFileWithAllabexMapsActivity activity = activityRef.get();

            // isFinishing guards against finishing an activity that has already been closed, for
            // example by an error dialog.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
