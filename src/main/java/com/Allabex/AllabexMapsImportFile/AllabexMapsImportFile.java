/*
 * Imports map bundle files recognised by either of two file extensions, from Dropbox, HTTP, HTTPS,
 * FTP or local file URIs. The static path downloads remote files on the thread pool, reads the
 * local copy, and passes its text and original URI to FileImportManager. It then broadcasts either
 * the first created map's id or a parsing error. The instance path hands file text to native
 * parsing through process. process stores a Callback, and the JNI callback methods use it to
 * create folders, maps and data layers and return their ids as strings.
 */
package com.Allabex.AllabexMapsImportFile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.Api.JniCallback;
import com.Allabex.AllabexMaps;
import com.Allabex.FileImportManager;
import com.Allabex.ImportMap.IImportFileReadyListener;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

@JniCallback
public class AllabexMapsImportFile
{
    public static final String AVENZAMAPS_IMPORT_FILE_EXTENSION = "avenzamaps";
    public static final String PDFMAPS_IMPORT_FILE_EXTENSION = "pdfmaps";
    public static final String AVENZAMAPS_IMPORT_FILE_SOURCE_URI = "com.Allabex.AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_SOURCE_URI";
    /**
     * Local broadcast action sent once an import yields maps; its JOB_OBJECT_ID extra carries only
     * the first map's id, however many maps were created.
     */
    public static final String IMPORT_FILE_READY = "com.Allabex.AllabexMapsImportFile.IMPORT_FILE_READY";

    /**
     * Returns false without calling native code when contents, parent or callback is null; name
     * and url are not checked. Otherwise the callback is kept for the JNI methods below, and the
     * native result is returned as is.
     */
    public boolean process(String fileContents, MapFolder parent, String name, String url, Callback callback)
    {
        boolean success = false;
        if (fileContents == null || callback == null || parent == null)
        {
            Log.e("AllabexMapsImportFile", "fileContents, parent, and callback must be set");
        }
        else
        {
            // Stored before the native call because every callback method below reads m_callback;
            // a rejected call leaves any earlier callback in place.
            m_callback = callback;
            success = nativeProcess(fileContents, parent.folderId.toString(), name, url);
        }

        return success;
    }

    /**
     * Returns the new folder's id as a string, or null when the callback creates nothing. Empty
     * url or parentUrl strings are first turned into null, so the callback sees a single form for
     * an absent URL; for example, url "" reaches it as null.
     */
    @JniCallback
    private String createFolder(String parentId, String folderName, boolean isCollection, String url, String parentUrl, int folderImageId)
    {
        String.format("createFolder %s %s %s", parentId, folderName, isCollection?"COLLECTION":"FOLDER");
        if (url != null && url.length() == 0)
        {
            url = null;
        }
        if (parentUrl != null && parentUrl.length() == 0)
        {
            parentUrl = null;
        }

        MapFolder folder = m_callback.createFolder(parentId, folderName, isCollection, url, parentUrl, folderImageId);
        if (folder != null)
        {
            return folder.folderId.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Forwards to the callback and returns the created map's id as a string, or null when no map
     * was made.
     */
    @JniCallback
    private String createStoreMap(String folderId, String storeId, String mapName, String mapUrl)
    {
        String.format("createStoreMap %s %s %s %s", folderId, storeId, mapName, mapUrl);

        Map map = m_callback.createStoreMap(folderId, storeId, mapName, mapUrl);
        if (map != null)
        {
            return map.mapId.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Same contract as createStoreMap, for a map given only by a parent folder, a name and a URL.
     */
    @JniCallback
    private String createUrlMap(String parentFolderId, String mapName, String mapUrl)
    {
        String.format("createUrlMap %s %s %s", parentFolderId, mapName, mapUrl);

        Map map = m_callback.createUrlMap(parentFolderId, mapName, mapUrl);
        if (map != null)
        {
            return map.mapId.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Unlike the other callback methods, this one reports a failed layer creation as an empty
     * string rather than null.
     */
    @JniCallback
    private String createKml(String layerName, String textKml)
    {
        String.format("createKml %s %s", layerName, textKml);
        PlacemarkFolder kmlImport = m_callback.createDataLayer(layerName, textKml);
        return (kmlImport != null)?kmlImport.folderId.toString():"";
    }

    /**
     * Compares the URI path's extension to both constants, ignoring case, so a path ending in
     * either constant in upper case qualifies. A path with no extension yields an empty extension
     * and fails both tests; neither scheme nor content is checked.
     */
    public static boolean isAllabexMapsImportFile(Uri uri)
    {
        return AVENZAMAPS_IMPORT_FILE_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(uri.getPath()))
                || PDFMAPS_IMPORT_FILE_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(uri.getPath()));
    }

    /**
     * Sends the localized parsing-error text as a local broadcast with the DISPLAY_ERROR_MESSAGE
     * action and the message in ERROR_MESSAGE_EXTRA, for whichever receiver is registered for it.
     */
    private static void showParsingError()
    {
        String errorMessage = AllabexMaps.getAppContext().getString(R.string.pdfmapsimportfile_parsing_error);
        Intent intent = new Intent("com.Allabex.JobProcessor.DISPLAY_ERROR_MESSAGE");
        intent.putExtra("com.Allabex.JobProcessor.ERROR_MESSAGE_EXTRA", errorMessage);
        LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Chooses a path by URI scheme, compared ignoring case. dropbox and http/https/ftp start a
     * background download, file is imported at once on the calling thread, and any other scheme
     * does nothing. Downloads finish in importDropboxFile or importHttpFile, which receive the
     * original URI along with the local copy.
     */
    public static void downloadAllabexMapsImportFile(Uri uri)
    {
        if (uri.getScheme().equalsIgnoreCase("dropbox"))
        {
            // Captured by the listener so the import records the remote URI rather than the path
            // of the local copy.
            final Uri downloadedFileSourceUri = uri;
            String dropboxUri = uri.toString();
            File destinationFile = FileUtils.getLocalFile(uri, false);
            // Delete the existing file, if any
            if (destinationFile.exists())
            {
                destinationFile.delete();
            }

            GetAllabexMapsImportFileFromDropboxTask dropboxTask = new GetAllabexMapsImportFileFromDropboxTask(dropboxUri, destinationFile, new IImportFileReadyListener() {
                @Override
                public void ImportListReady(File downloadedFile) {
                    importDropboxFile(downloadedFileSourceUri, downloadedFile);
                }
            });

            // Runs on the shared thread pool rather than the serial default executor, so the
            // download can overlap other AsyncTasks; the listener then fires from onPostExecute,
            // on the main thread.
            dropboxTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("ftp"))
        {
            final Uri sourceUri = uri;
            String httpUriString = uri.toString();
            File destinationFile = FileUtils.getLocalFile(uri, false);

            // Delete the existing file, if any
            if (destinationFile.exists())
            {
                destinationFile.delete();
            }

            DownloadAllabexMapsImportFileTask httpTask = new DownloadAllabexMapsImportFileTask(httpUriString, destinationFile,
                    new IImportFileReadyListener()
                    {
                        @Override
                        public void ImportListReady(File sourcePdfFile)
                        {
                            importHttpFile(sourceUri, sourcePdfFile);
                        }
                    });

            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        else if (uri.getScheme().equalsIgnoreCase("file"))
        {
            List<Map> pdfMaps = new ArrayList<Map>();

            // Both arguments are the same URI because the file is read in place and is also its
            // own source.
            List<Map> setupResults = importAllabexMapsFile(uri, uri);
            // null means the file was rejected or unreadable and triggers the error message; an
            // empty non-null list shows no error and sends no broadcast.
            if (setupResults != null)
            {
                pdfMaps.addAll(setupResults);
            }
            else
            {
                showParsingError();
            }

            // Broadcast that the imported maps are ready
            if (pdfMaps.size() > 0)
            {
                Intent broadcastIntent = new Intent(AllabexMapsImportFile.IMPORT_FILE_READY);
                broadcastIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", pdfMaps.get(0).mapId);

                // Job processing starts here only once startup has completed; otherwise this call
                // is skipped.
                if (AllabexMaps.getCurrentInstance().hasStartupCompleted())
                {
                    JobProcessor.instance().process();
                }

                LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Finishes a Dropbox download by importing the local copy under the original Dropbox URI. If
     * maps result, it broadcasts first and then starts job processing, the reverse of the other
     * two paths. A null file is ignored without an error message.
     */
    private static void importDropboxFile(Uri pdfUri, File downloadedFile)
    {
        List<Map> pdfMaps = new ArrayList<Map>();
        if (downloadedFile != null)
        {
            List<Map> setupResults = importAllabexMapsFile(Uri.fromFile(downloadedFile), pdfUri);
            if (setupResults != null)
            {
                pdfMaps.addAll(setupResults);
            }
            else
            {
                showParsingError();
            }
        }

        // Broadcast that the imported maps are ready
        if (pdfMaps.size() > 0)
        {
            Intent broadcastIntent = new Intent(IMPORT_FILE_READY);
            broadcastIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", pdfMaps.get(0).mapId);


            LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(broadcastIntent);

            if (AllabexMaps.getCurrentInstance().hasStartupCompleted())
            {
                JobProcessor.instance().process();
            }
        }
    }

    /**
     * Same steps as importDropboxFile for HTTP, HTTPS and FTP downloads, except that job
     * processing starts before the broadcast is sent.
     */
    private static void importHttpFile(Uri pdfUri, File downloadedFile)
    {
        List<Map> pdfMaps = new ArrayList<Map>();
        if (downloadedFile != null)
        {

            List<Map> setupResults = importAllabexMapsFile(Uri.fromFile(downloadedFile), pdfUri);
            if (setupResults != null)
            {
                pdfMaps.addAll(setupResults);
            }
            else
            {
                showParsingError();
            }
        }

        // Broadcast that the imported maps are ready
        if (pdfMaps.size() > 0)
        {
            Intent broadcastIntent = new Intent(IMPORT_FILE_READY);
            broadcastIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", pdfMaps.get(0).mapId);

            if (AllabexMaps.getCurrentInstance().hasStartupCompleted())
            {
                JobProcessor.instance().process();
            }

            LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Returns null on any rejection, which callers turn into the parsing error: a wrong extension
     * on the local file, a non-file scheme, or unreadable contents. The extension test uses the
     * local URI, so a downloaded copy needs one of the two extensions in its own name to pass.
     * Otherwise it returns FileImportManager's result for the text, an empty second argument and
     * the original source URI.
     */
    private static List<Map> importAllabexMapsFile(Uri avenzamapsFileUri, Uri sourceFileUri)
    {
        // verify that this is a *.avenzamaps or *.pdfmaps file
        if(!isAllabexMapsImportFile(avenzamapsFileUri))
        {
            Log.e("AllabexMapsImportFile", "importAllabexMapsImportFile - called with an invalid file");
            return null;
        }

        // Currently only supports file URIs
        if(!"file".equalsIgnoreCase(avenzamapsFileUri.getScheme()))
        {
            Log.e("AllabexMapsImportFile", "importAllabexMapsImportFile - currently only supports file:// URI schemes");
            return null;
        }

        String contents = FileUtils.GetFileContents( avenzamapsFileUri.getPath());
        if( contents == null)
        {
            Log.e("AllabexMapsImportFile", String.format( "importAllabexMapsImportFile - could not read contents of %s", avenzamapsFileUri.toString()));
            return null;
        }

        return FileImportManager.allabexMapsImportFile(contents, "", sourceFileUri.toString());
    }

    /**
     * Implemented by whoever calls process. Each method returns null when it creates nothing, and
     * the matching JNI method passes that on as a null id, or as an empty id for data layers.
     */
    public interface Callback
    {
        MapFolder createFolder(String parentId, String folderName, boolean isCollection, String url, String parentUrl, int folderImageId);
        Map createStoreMap(String folderId, String storeId, String mapName, String mapUrl);
        Map createUrlMap(String parentFolderId, String mapName, String mapUrl);
        PlacemarkFolder createDataLayer(String layerName, String textKml);
    }

    private native boolean nativeProcess(String fileContents, String parenFolderId, String name, String url);

    /**
     * Set only by process after its null checks pass, and read by every JNI callback method above.
     */
    private Callback m_callback;
}
