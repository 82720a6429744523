package com.Allabex.ImportMap.Dropbox;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Activity that handles the common dropbox specific setup for most dropbox activities.
 */
public abstract class DropboxActivity extends AllabexMapsActionBarActivity {

    /**
     * Every Dropbox screen shares the dropbox_activity layout.
     */
    public DropboxActivity() {
        super(R.layout.dropbox_activity, 5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Linking runs in a separate login activity. Its result is only picked up later, when
        // onResume calls initClient.
        if (!DropboxClient.isLinked()) {
            //Start the authorization process for linking a new account.
            DropboxClient.startLinking(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dropbox_listing_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.unlinkDropbox) {
            unlinkDropbox();
        }

        // The unlink item is handled here, but it is still passed to super so the base class also
        // sees it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Use the dropbox client to relinquish the authorization link.
     */
    final void unlinkDropbox() {

        // Both outcomes close the screen. The isFinishing check keeps a late callback from
        // finishing an activity that is already closing.
        UnlinkDropboxTask.Callback callback = new UnlinkDropboxTask.Callback() {
            @Override
            public void onSuccess() {
                //If we can receive a callback but we're already finished, make sure we don't do anything
                if(!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onFailure() {
                Log.e("DropboxActivity", "Unlink Dropbox failed.");
                if(!isFinishing()) {
                    finish();
                }
            }
        };
        UnlinkDropboxTask task = new UnlinkDropboxTask(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

    }

    @Override
    public void onResume() {
        super.onResume();
        //When the activity resumes, if we were linking, finish the linking process and store the credentials
        DropboxClient.initClient();
    }

    /**
     * @return Whether or not a valid client exists to login to Dropbox
     */
    public static boolean isLoggedIn() {

        // getDropboxClient throws instead of returning null when no token can be found, so the
        // exception becomes false here.
        DbxClientV2 client = null;
        try{ client = DropboxClient.getDropboxClient();} catch(IllegalStateException e) { }
        return client != null;
    }
}
