package com.Allabex.Utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * class CopyFileAsyncTask
 *               copies an input stream to a file and media scans the file
 *               the input stream will be closed when done here
 */
public class CopyFileAsyncTask extends BaseAsyncTask<Uri, Integer> {

    /**
     * Expected size in bytes, used as the denominator for progress percentages.
     */
    private long bytesTotal = 0;
    protected String errorMessage = "";
    private InputStream inputStream = null;
    protected File destination;

    private ProgressDialog progressDialog = null;

    private CopyFileFinishedListener finishedListener = null;


    /**
     * Constructor for copying from the file or content Uri passed to execute
     *
     * @param destinationPath file to write to
     * @param listener        notified when the copy has finished
     */
    public CopyFileAsyncTask(File destinationPath, CopyFileFinishedListener listener) {
        // The source is read from the file or content Uri passed to execute.
        destination = destinationPath;
        finishedListener = listener;
    }

    /**
     * Constructor for use when you already have the InputStream object.
     *
     * @param destinationPath file to write to
     * @param iStream         - inputstream containing the data to be written.
     * @param bytesTotal      number of bytes expected from the stream
     */
    protected CopyFileAsyncTask(File destinationPath, InputStream iStream, long bytesTotal) {
        // The supplied stream is used instead of opening the Uri. execute still needs at least one
        // argument, because uris[0] is read.
        destination = destinationPath;
        inputStream = iStream;
        this.bytesTotal = bytesTotal;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    protected final ETaskResult background(Uri... uris) {
        Uri uri = uris[0];

        byte[] buffer = new byte[1024];
        OutputStream os;
        ETaskResult res;

        try {

            // if no inputstream is passed in, open one with the following code

            if (inputStream == null) {
                // Only "file" and "content" schemes open a stream here.
                if (uri.getScheme().equalsIgnoreCase("file")) {
                    File srcFile = new File(uri.getPath());
                    inputStream = new FileInputStream(srcFile);
                } else if (uri.getScheme().equalsIgnoreCase("content")) {

                    Uri srcUri = Uri.parse(uri.toString());

                    ContentResolver cr = AllabexMaps.getAppContext().getContentResolver();
                    inputStream = cr.openInputStream(srcUri);
                }

                // The size is looked up only when this task opened the stream. Callers that supply
                // a stream pass bytesTotal themselves.
                bytesTotal = FileUtils.GetFileSizeFromUri(uri, AllabexMaps.getAppContext());
            }



            os = new FileOutputStream(destination);

            try {
                int n = 0;
                long totalWritten = 0;
                int lastPercProgress = 0;
                while ((n = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                    totalWritten += n;

                    // For example, 512 of 2048 bytes written gives 25.
                    int percProgress = (int) (((float) totalWritten / (float) bytesTotal) * 100);
                    // Progress is published only when the whole percent rises, so there are at
                    // most about 100 updates. This bypasses throttledProgress.
                    if (percProgress > lastPercProgress) {
                        publishProgress(percProgress);
                        lastPercProgress = percProgress;
                    }// end if
                    // Cancellation is checked after each 1024-byte chunk. The partly written file
                    // stays on disk and the result is PAUSED.
                    if (isCancelled()) {
                        break;
                    }// end if cancelled
                }// end while no error
                if (isCancelled()) {
                    res = ETaskResult.PAUSED;
                } else {
                    res = ETaskResult.SUCCESS;
                }
            } catch (IOException ex) {
                Log.e("CopyFileAsyncTask", "exception saving", ex);
                res = ETaskResult.FAILED;
                errorMessage = ex.getMessage();
            } finally {

                // close the inputstream if necessary
                if (inputStream != null) {
                    // The stream is cleared so that it is closed only once, including streams
                    // supplied by the caller.
                    inputStream.close();
                    inputStream = null;
                }

                os.close();
                // Media scan runs after success or failure, but not after cancellation.
                if (!isCancelled()) {
                    String[] paths = {destination.toString()};
                    MediaScannerConnection.scanFile(AllabexMaps.getAppContext(), paths, null, null);
                }
            }
        } catch (IOException ex) {

            Log.e("CopyFileAsyncTask", "exception open/closing files", ex);
            res = ETaskResult.FAILED;
            errorMessage = ex.getMessage();
        } catch (SecurityException ex) {
            res = ETaskResult.FAILED;
            Log.e("CopyFileAsyncTask", ex.getMessage());
            // Access errors get a localized message instead of the exception text.
            errorMessage = AllabexMaps.getAppContext().getString(R.string.security_access_error_message);
        }
        return res;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);

        }// end if have a progress dialog view

    }// end onProgressUpdate

    @Override
    protected void onPostExecute(ETaskResult result) {
        // AsyncTask calls onCancelled instead of this method after cancel(), so a PAUSED result
        // does not reach the listener here.
        boolean isActivityFinishing = false;
        Activity ownerActivity = progressDialog != null ? progressDialog.getOwnerActivity() : null;
        if (ownerActivity == null || ownerActivity.isFinishing()) {
            isActivityFinishing = true;
        }

        // The dialog is dismissed only while its owner activity exists and is not finishing. The
        // listener is notified either way.
        if (progressDialog != null && !isActivityFinishing) {
            progressDialog.dismiss();
        }

        // clients can pass in a delegate to notify when the save has completed

        if (finishedListener != null) {
            finishedListener.onCopyFileFinished(result);
        }
    }// end onPostExecute
}
