/*
 * Downloads a remote file over FTP or over a connection opened by the superclass, writing it into
 * a local file from the current resumeOffset so that an interrupted download can continue.
 * background hands off to download, which picks the transport by URL scheme and gets an input
 * stream and totalLength. It then copies 1 KB chunks into a RandomAccessFile positioned at
 * resumeOffset, advancing resumeOffset and reporting a percentage as it goes. The result is
 * SUCCESS, PAUSED when cancelled, or FAILED with a localized message; the FTP client and both
 * streams are closed afterwards.
 */
package com.Allabex.Utilities;

import android.net.Uri;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Downloads/resumes a file from a url.
 */
public class UrlDownloadAsyncTask extends UrlAsyncTask {
	/**
	 * Filled from getConnectionInfo only on the non-FTP path, so it stays empty for FTP downloads.
	 */
	protected String statusMessage = "";

	protected UrlDownloadAsyncTask(String downloadUrl, File file) {
		// The application instance is used later to look up the localized error strings put into
		// message.
		this.app = AllabexMaps.getCurrentInstance();
		this.file = file;
		this.downloadUrl = downloadUrl;
	}

    @Override
    protected final BaseAsyncTask.ETaskResult background(Object[] objectsToPass) {
        return download();
    }

    private BaseAsyncTask.ETaskResult download(){
        InputStream inputStream = null;
        RandomAccessFile outputStream = null;
        // Only the end of the copy loop changes this, so every catch and the null-stream return
        // yield FAILED; a 416 response returns SUCCESS directly.
        BaseAsyncTask.ETaskResult baseAsyncTaskResult = BaseAsyncTask.ETaskResult.FAILED;
        org.apache.commons.net.ftp.FTPClient ftp = null;

        try {
            Uri uri = Uri.parse(downloadUrl);

            String downloadUrlString = uri.toString();
            URL url = new URL(downloadUrlString);
            int responseCode;

            if (uri.getScheme().equalsIgnoreCase("ftp")) {

				ftp = new org.apache.commons.net.ftp.FTPClient();

				// Uri.getPort returns -1 when the URL has no port, so the client's default FTP
				// port is used instead.
				ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : ftp.getDefaultPort());

				String username = "anonymous";
				String password = "anonymous";
				String optUsername = uri.getUserInfo();
				if (optUsername != null) {
					// User info is split at the first colon, for example "bob:x:y" gives username
					// "bob" and password "x:y".
					password = uri.getUserInfo().substring(uri.getUserInfo().indexOf(":") + 1, uri.getUserInfo().length());
					username = uri.getUserInfo().substring(0, uri.getUserInfo().indexOf(":"));
				}

				// When login fails, inputStream stays null and the method returns FAILED with the
				// url_not_found message.
				if (ftp.login(username, password)) {
					// 5 * 1024 * 1024 = 5,242,880; when positive, this value becomes the
					// BufferedInputStream size used for the download stream.
					ftp.setBufferSize(5 * 1024 * 1024);
					ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
					ftp.enterLocalPassiveMode();

					// Get the file name and path
					String path = URLDecoder.decode(uri.getPath(), "utf-8");
					String remoteFileName = org.apache.commons.io.FilenameUtils.getName(path);
					String parent = org.apache.commons.io.FilenameUtils.getFullPath(path);

					// Change the working directory to the directory containing the file
					ftp.sendCommand(org.apache.commons.net.ftp.FTPCmd.CWD, parent);

					// The client works out the parser for the remote system on its first listing
					// and keeps it for later calls; a system type set through the system property
					// org.apache.commons.net.ftp.systemType wins over the name reported by the
					// server and its override mapping.
					org.apache.commons.net.ftp.FTPFile files[] = ftp.listFiles(null, org.apache.commons.net.ftp.FTPFileFilters.NON_NULL);

					for (org.apache.commons.net.ftp.FTPFile entry : files) {
						// The name match ignores case; if no entry matches, totalLength keeps
						// whatever value it already had.
						if (entry.getName().equalsIgnoreCase(remoteFileName)) {
							totalLength = entry.getSize();
							break;
						}
					}

					// An empty listing leaves inputStream null, which is reported as a not-found
					// URL below.
					if (files.length > 0) {
						inputStream = ftp.retrieveFileStream(path);
					}

				}
			}else {
                responseCode = openConnection(url);

                statusMessage = getConnectionInfo();

                // 416: the requested range is not satisfiable, nothing left to download
                if(responseCode == 416){

                    return BaseAsyncTask.ETaskResult.SUCCESS;
                }

                // The server ignored the range and sends the whole file, so write it from the start
                if(responseCode == HttpURLConnection.HTTP_OK){
                    // With resumeOffset reset, the seek below starts writing at the beginning of
                    // the local file.
                    resumeOffset = 0;
                }

                inputStream = getUrlConnection().getInputStream();

                getUrlConnection().connect();

                // total size includes the part that was already downloaded
                totalLength = getUrlConnection().getContentLength() + resumeOffset;
                if (totalLength <= 0) {
                    // prevent divide by 0 errors later on
                    totalLength = 1;
                }

                inputStream = getUrlConnection().getInputStream();
            }

            if(inputStream == null) {
                Log.e("UrlDownloadAsyncTask", "Input stream invalid for url: " + uri.toString());
                message = String.format(app.getResources().getString(R.string.url_not_found), uri.toString());

                return baseAsyncTaskResult;
            }
            // Mode "rw" creates the file if it is absent and keeps existing bytes, so the part
            // saved earlier survives.
            outputStream = new RandomAccessFile(file, "rw");

            outputStream.seek(resumeOffset);

            byte[] data = new byte[1024]; // download 1k at a time
            int numBytes;
            // Using a float makes the division fractional, e.g. 2500 / 10000f = 0.25, which is
            // reported as 25.
            final float length = totalLength;
            throttledProgress(new Integer[]{(int) ((resumeOffset / length) * 100)});
            // Cancellation is checked after each chunk is written, so a pause stops on a chunk
            // boundary and resumeOffset counts every byte read up to that point.
            while ((numBytes = inputStream.read(data)) != -1) {
                resumeOffset+=numBytes;
                throttledProgress(new Integer[]{(int) ((resumeOffset / length) * 100)});
                outputStream.write(data, 0, numBytes);
                if(isCancelled()) {
                    break;
                }
            }
            if (isCancelled()) {
                baseAsyncTaskResult = BaseAsyncTask.ETaskResult.PAUSED;
            } else {
                baseAsyncTaskResult = BaseAsyncTask.ETaskResult.SUCCESS;
            }
        } catch (FileNotFoundException fileNotFoundException) {
            Log.e("UrlDownloadAsyncTask", "File not found" + fileNotFoundException.getMessage());
            message = String.format(app.getResources().getString(R.string.url_not_found), fileNotFoundException.getMessage());
        } catch(UnknownHostException unknownHostException) {
            Log.e("UrlDownloadAsyncTask", "Unknown Host:" + unknownHostException.getMessage());
            message = String.format(app.getResources().getString(R.string.unknown_host_while_downloading), unknownHostException.getLocalizedMessage());
        } catch(Exception e) {
            Log.e("UrlDownloadAsyncTask", "Exception while downloading", e);
            message = app.getString(R.string.an_error_occurred_while_downloading);
        } finally {

            try {

                if (ftp != null && ftp.isConnected()) {
                    ftp.disconnect();
                }
                if(outputStream != null) {
                    outputStream.close();
                }

                if(inputStream != null) {
                    inputStream.close();
                }

            } catch (Exception e){
                e.printStackTrace();
            }

        }
        return baseAsyncTaskResult;
    }
}
