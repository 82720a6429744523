/*
 * Downloads one Dropbox file into a local file and can resume a partial download. getDropboxFile
 * gets the client and looks up the file's size. It picks a start offset from what is already on
 * disk, requests the bytes from that offset to the end, and writes them into the destination while
 * reporting percentage progress. The protected fields bytesDone and totalBytes hold that progress.
 * Cancelling stops the copy after the current chunk and returns PAUSED, and the partial file stays
 * in place so the next run resumes from its length.
 */
package com.Allabex.ImportMap.Dropbox;

import android.net.Uri;
import android.util.Log;

import com.Allabex.Utilities.BaseAsyncTask;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.DbxDownloadStyleBuilder;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.DbxDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetDropboxFileTask extends BaseAsyncTask<Void, Integer> {
    private String path;
    protected File destination;
    protected long bytesDone = 0;
    protected long totalBytes = 0;

    public GetDropboxFileTask(String pathToDropboxFile, File destination) {
        this.destination = destination;
        // Removes every occurrence of the prefix, so "dropbox:/maps/a.map" becomes "/maps/a.map".
        path = pathToDropboxFile.replace("dropbox:", "");
    }

    @Override
    public final ETaskResult background(Void... params) {
        return getDropboxFile();
    }

    private ETaskResult getDropboxFile() {
        DbxClientV2Base dropboxClient;
        try {
            dropboxClient = DropboxClient.getDropboxClient();
        } catch (IllegalStateException e) {
            Log.e("Get Dropbox File Task", "Dropbox connection or authentication failed");
            // Without a client the task fails before any stream is opened.
            return ETaskResult.FAILED;
        }

        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        InputStream downloadStream = null;
        // Stays FAILED unless the copy loop completes, so any exception caught below yields
        // FAILED.
        ETaskResult result = ETaskResult.FAILED;
        try {
            // Keep only the path part of the given location
            Uri parsedPath = Uri.parse(path);
            // Overwrites the field, so both the metadata lookup and the download use only the path
            // component.
            path = parsedPath.getPath();
            // Look up the metadata of the file.
            FileMetadata metadata = (FileMetadata) dropboxClient.files().getMetadata(path);

            if (destination.exists()) {
                long oldSize = destination.length();
                // For example, 300 of 1000 bytes already on disk sets bytesDone to 300, so the
                // download starts at byte 300 and appends.
                bytesDone = oldSize;

                // A partial file resumes from its length; a complete one is fetched again.
                if (oldSize == metadata.getSize()) {
                    if (!destination.delete()) {
                        return ETaskResult.FAILED;
                    }
                    // After the delete, the offset returns to zero so the output stream creates a
                    // new file instead of appending.
                    bytesDone = 0;
                }
            }

            com.dropbox.core.v2.files.DbxUserFilesRequests files = dropboxClient.files();
            String pathOnDropbox = this.path;
            DbxDownloadStyleBuilder<FileMetadata> downloadBuilder = files.downloadBuilder(pathOnDropbox);
            // Download from the current offset to the end of the file
            if (bytesDone < 0L) {
                throw new IllegalArgumentException("start must be non-negative");
            }
            // Asks Dropbox for the bytes from bytesDone to the end of the file.
            downloadBuilder.range(bytesDone);
            DbxDownloader<FileMetadata> downloader = downloadBuilder.start();
            downloadStream = downloader.getInputStream();

            inputStream = new BufferedInputStream(downloadStream);
            // Opens in append mode when resuming, which keeps the existing bytes; a download from
            // zero truncates the file.
            outputStream = new FileOutputStream(destination, bytesDone != 0);
            byte[] buff = new byte[1024];
            totalBytes = metadata.getSize();
            // Reports the starting percentage; 300 of 1000 gives 30. For a zero-size file, 0/0f is
            // NaN, which casts to 0.
            throttledProgress((int)((bytesDone/(float)totalBytes) * 100));
            int read;

            while ((read = inputStream.read(buff)) != -1) {
                bytesDone += read;
                throttledProgress((int)((bytesDone/(float)totalBytes) * 100));
                outputStream.write(buff, 0, read);
                // Cancellation is checked only after the write, so the chunk just read always
                // reaches the file before the loop stops.
                if (isCancelled()) {
                    break;
                }
            }
            // A cancelled run returns PAUSED and keeps the partial file for a later resume.
            result = isCancelled() ? ETaskResult.PAUSED : ETaskResult.SUCCESS;
        } catch (Exception e) {
            if(e.getMessage() != null) {
                Log.e("Get Dropbox File Task", e.getMessage());
            }
        }
        finally{
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if(downloadStream != null){
                    downloadStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }
}
