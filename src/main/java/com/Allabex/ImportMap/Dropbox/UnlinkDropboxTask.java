/*
 * Revokes the stored Dropbox token off the main thread and reports the result through Callback,
 * calling onSuccess when revokeToken returns true and onFailure otherwise.
 */
package com.Allabex.ImportMap.Dropbox;

import android.os.AsyncTask;

class UnlinkDropboxTask extends AsyncTask<String, Void, Boolean> {
    private Callback callback;

    public interface Callback {
        void onSuccess();
        void onFailure();
    }

    public static final String TAG = "UnlinkDropboxTask";

    UnlinkDropboxTask(Callback callback){
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        // Any arguments passed to execute are ignored.
        return DropboxClient.revokeToken();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // AsyncTask runs this on the main thread, so the callback can update the UI directly.
        if(success){
            callback.onSuccess();
        } else{
            callback.onFailure();
        }
    }
}
