/*
 * Lists a Dropbox folder off the main thread and reports back on the main thread. doInBackground
 * lists the path given as the first argument. A caught failure is stored in the error field and
 * yields a null result. onPostExecute then calls onDataLoaded or onError depending on whether that
 * field is set, so the field carries the outcome from the background step to the UI step.
 */
package com.Allabex.ImportMap.Dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.DbxException;

/**
 * Async task that uses the current Dropbox client to get a list
 * of entries of the folder given.
 */
class GetDropboxEntriesTask extends AsyncTask<String, Void, ListFolderResult> {

    /**
     * Both methods are called from onPostExecute, which AsyncTask runs on the main thread.
     */
    public interface Callback {
        void onDataLoaded(ListFolderResult result);
        void onError(Exception e);
    }

    private final Callback callback;
    private Exception error = null;

    GetDropboxEntriesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result){
        super.onPostExecute(result);

        if(error == null){
            callback.onDataLoaded(result);
        } else{
            callback.onError(error);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... args) {
        // Only the first path is listed, and any further arguments are ignored.
        return listFolder(args[0]);
    }

    private ListFolderResult listFolder(String path){
        try{
            DbxClientV2Base dropboxClient = DropboxClient.getDropboxClient();
            return dropboxClient.files().listFolder(path);
        } catch (ListFolderErrorException e) {
            Log.e("GetDropboxEntriesTask", "List folder exception: " + e.getMessage());
            error = e;
        } catch (DbxException e) {
            Log.e("GetDropboxEntriesTask", "Dropbox exception: " + e.getMessage());
            error = e;
        } catch (IllegalStateException e){
            Log.e("GetDropboxEntriesTask", "No Dropbox client: " + e.getMessage());
            error = e;
        }
        // Reached only after a caught failure, with error already set, so onPostExecute takes the
        // onError branch.
        return null;
    }
}
