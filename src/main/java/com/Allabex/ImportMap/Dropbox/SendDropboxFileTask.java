/*
 * Uploads one local file into a Dropbox folder off the main thread and drives a progress display.
 * onPreExecute sets the progress callback's title and message. doInBackground streams the file in
 * chunks through an uploader and publishes percentages at most every half second. onPostExecute
 * shows a toast and passes the result to the finish callback. The uploader field is shared so that
 * both the failure paths and onCancelled can abort the upload. errorMessage, set by a caught
 * failure, is appended to the failure toast.
 */
package com.Allabex.ImportMap.Dropbox;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.ImportExport.ProgressFragmentCallback;
import com.Allabex.R;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class SendDropboxFileTask extends AsyncTask<File, Long/*progress*/, Boolean/*result*/> {

    private AllabexMapsBaseApplication app = null;
    /**
     * The constructor always replaces this default with the folder it is given.
     */
    private String folderPath = "/";
    private UploadUploader uploader = null;
    private String errorMessage = "";

    private ProgressFragmentCallback progressCallback = null;
    private SendDropboxFileCallback callback;

    public SendDropboxFileTask(ProgressFragmentCallback progressCallback, String folderPath, SendDropboxFileCallback callback) {
        this.app = AllabexMaps.getCurrentInstance();
        this.folderPath = folderPath;
        this.progressCallback = progressCallback;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        String title = AllabexMaps.getCurrentInstance().getString(R.string.export_to_dropbox_title);
        String message = AllabexMaps.getCurrentInstance().getString(R.string.export_to_dropbox_message);
        progressCallback.setTitle(title);
        progressCallback.setMessage(message);
        progressCallback.onPreExecute();
    }

    private Boolean uploadFiles(File... params) {
        // With no file, or a null first file, the task fails without contacting Dropbox; only the
        // first file is sent.
        if ((params.length <= 0) || (params[0] == null)) {
            return false;
        }
        File toSend = params[0];

        FileInputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(toSend);
            // The folder and file name are joined with a slash, so "/maps" and "a.gpx" give
            // "/maps/a.gpx".
            String dropboxDestinationFilepath = folderPath + "/" + toSend.getName();
            DbxUserFilesRequests files = DropboxClient.getDropboxClient().files();

            UploadBuilder uploadBuilder = files.uploadBuilder(dropboxDestinationFilepath);
            // ADD mode with autorename leaves any existing file of the same name in place and
            // stores the new upload under another name.
            uploadBuilder.withMode(WriteMode.ADD);
            uploadBuilder.withAutorename(Boolean.TRUE);
            uploader = uploadBuilder.start();

            DbxUploader uploader = this.uploader;
            out = uploader.getOutputStream();

            long totalBytesToSend = toSend.length();

            int chunkSize = 1024;

            int bufferOffset = 0;
            byte[] buf;
            long startProgressUpdateTime = 0;
            long currentProgressUpdateTime = 0;
            long msInterval = 500;
            while (bufferOffset < totalBytesToSend) {
                // The last chunk shrinks to the bytes that remain, so 2500 bytes are sent as 1024,
                // 1024 and 452.
                if (bufferOffset + chunkSize > totalBytesToSend) {
                    chunkSize = (int) (totalBytesToSend - bufferOffset);
                }

                buf = new byte[chunkSize];


                int bytesRead = in.read(buf,0, buf.length);

                out.write(buf, 0, bytesRead);

                currentProgressUpdateTime = new Date().getTime();
                // A start time of zero means nothing has been published yet, so the first chunk
                // always reports.
                boolean firstUpdate = startProgressUpdateTime==0;
                if (firstUpdate || (currentProgressUpdateTime - startProgressUpdateTime) >= msInterval) {
                    startProgressUpdateTime = currentProgressUpdateTime;
                    // Progress uses the offset from before this chunk, so offset 1024 of 4096
                    // publishes 25 even though 2048 bytes are written.
                    double progressFraction =bufferOffset/(double)totalBytesToSend;
                    int progress = (int)(progressFraction * 100);
                    publishProgress((long)progress);
                }
                bufferOffset += chunkSize;
            }
            // finish completes the upload, and true is returned only after it succeeds.
            this.uploader.finish();
            return true;
        } catch (FileNotFoundException e) {
            errorMessage = "File to transmit to dropbox not found: " + e.getMessage();
            Log.e("SendDropboxFileTask", errorMessage);
            if (uploader != null) {
                uploader.abort();
            }
            return false;
        } catch (DbxException e) {
            errorMessage = "Dropbox exception: " + e.getMessage();
            Log.e("SendDropboxFileTask", errorMessage);
            if (uploader != null) {
                uploader.abort();
            }
            return false;
        } catch (IOException e) {
            errorMessage = "IO exception sending file to dropbox" + e.getMessage();
            Log.e("SendDropboxFileTask", errorMessage);
            if (uploader != null) {
                uploader.abort();
            }
            return false;
        } catch (Throwable e) {
            if (uploader != null) {
                uploader.abort();
            }
            throw e;
        } finally {
            // Both streams are closed on every path, whether the upload succeeded, failed or
            // threw.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // A close failure is only logged and does not change the result already being
                // returned.
                Log.e("SendDropboxFileTask", "Error closing steams after Dropbox upload " + e.getMessage());
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        long progress = values[0];
        // The percentage travels as a Long and is narrowed to int for the progress callback.
        progressCallback.onProgressUpdate((int) progress);
    }

    @Override
    protected void onCancelled(Boolean sent) {
        if (uploader != null) {
            uploader.abort();
        }
        progressCallback.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        progressCallback.onPostExecute();
        if (success) {
            // The toast uses the application instance captured in the constructor as its context.
            Toast.makeText(app, R.string.file_uploaded_to_dropbox_, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(app, app.getString(R.string.sending_to_dropbox_failed_) + errorMessage, Toast.LENGTH_LONG).show();
        }
        // The finish callback runs after the progress display has been closed and the toast shown.
        callback.onSendToDropboxFinished(success);
    }

    @Override
    protected Boolean doInBackground(File... params) {
        return uploadFiles(params);
    }
}
