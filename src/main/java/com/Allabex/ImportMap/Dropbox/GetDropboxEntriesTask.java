package com.Allabex.ImportMap.Dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.e.b_2;
import com.dropbox.core.e.f.q;
import com.dropbox.core.e.f.s;
import com.dropbox.core.e.f.t;
import com.dropbox.core.h;

/**
 * Async task that uses the current Dropbox client to get a list
 * of entries of the folder given.
 */
class GetDropboxEntriesTask extends AsyncTask<String, Void, t> {

    /**
     * Both methods run on the UI thread from onPostExecute, and exactly one of them is called per
     * task.
     */
    public interface Callback {
        void onDataLoaded(t result);
        void onError(Exception e);
    }

    private final Callback callback;
    /**
     * Set on the background thread by listFolder. Any non-null value sends the outcome to onError
     * instead of onDataLoaded.
     */
    private Exception error = null;

    GetDropboxEntriesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(t result){
        super.onPostExecute(result);

        if(error == null){
            callback.onDataLoaded(result);
        } else{
            callback.onError(error);
        }
    }

    @Override
    protected t doInBackground(String... args) {
        // Only the first argument is used as the folder path. Executing with no arguments throws.
        return listFolder(args[0]);
    }

    private t listFolder(String path){
        try{
            b_2 dropboxClient = DropboxClient.getDropboxClient();
            return dropboxClient.c.a(new q(path));
        } catch (s e) {
            Log.e("GetDropboxEntriesTask", "List folder exception: " + e.getMessage());
            error = e;
        } catch (h e) {
            Log.e("GetDropboxEntriesTask", "Dropbox exception: " + e.getMessage());
            error = e;
        } catch (IllegalStateException e){
            Log.e("GetDropboxEntriesTask", "No Dropbox client: " + e.getMessage());
            error = e;
        }
        // Reached only after a caught failure, so onPostExecute sees a null result and a non-null
        // error.
        return null;
    }
}
