package com.Allabex.ImportExport.SAF;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.Allabex.ImportExport.ProgressFragmentCallback;
import com.Allabex.R;

//
// Custom progress dialog used by AsyncTask operations.  It is a level removed from the actual operation being
// performed and only takes callbacks from AsyncTask's onPreExecute, onPostExecute, and onProgressUpdate.
//
public class CustomProgressDialog implements ProgressFragmentCallback
{
    private String title = null;
    private String message = null;


    private TextView progressText = null;
    private AlertDialog dialog = null;
    private Activity activity = null;
    private AsyncTask task = null;

    /**
     * Package-private; the task is kept so the Stop button can cancel it.
     */
    CustomProgressDialog(Activity sourceActivity, AsyncTask asyncTask)
    {
        activity = sourceActivity;
        task = asyncTask;
    }



    public void setTitle(String titleText)
    {
        title = titleText;
    }

    public void setMessage(String newMessage)
    {
        message = newMessage;
    }


    public void setIndeterminate(boolean indeterminate)
    {

    }

    public void setMaxValue(int maxValue)
    {

    }


    public void onPreExecute()
    {
        // Without both references no dialog is built, so the later dismissal and progress updates
        // do nothing.
        if (activity != null && task != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Setup our custom dialog
            View myView = activity.getLayoutInflater().inflate(R.layout.mapstore_my_account_get_all_dialog, null);
            // Kept for onProgressUpdate. It stays null until this method has inflated the layout.
            progressText = (TextView)myView.findViewById(R.id.progressText);
            builder.setView(myView);

            builder.setCancelable(false);

            // Update the title if one was specified
            if (title != null)
            {
                builder.setTitle(title);
            }

            // Update the message if one was specified
            if (message != null)
            {
                builder.setMessage(message);
            }

            // Make sure the operation can be stopped
            builder.setNegativeButton(R.string.stop, (dialog1, whichButton) -> onStopClicked(dialog1, whichButton));

            // Stored so onPostExecute can dismiss it.
            dialog = builder.show();
        }
    }

    private void onStopClicked(DialogInterface dialog, int which)
    {
        if (task != null)
        {
            // Passing true lets AsyncTask interrupt the worker thread as well as mark the task
            // cancelled.
            task.cancel(true);
        }
    }


    // We don't care about this call
    public void done()
    {

    }

    public void onCancelled()
    {

    }


    public void onPostExecute()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    public void onProgressUpdate(int progressPercentage)
    {
        if (progressText != null && activity != null)
        {
            // The TextView is only touched on the UI thread.
            activity.runOnUiThread(() -> updateProgressText(progressPercentage));
        }
    }


    private void updateProgressText(int progressPercentage)
    {
        // The template gets the integer percentage, so callers should pass values from 0 to 100.
        String progressString = String.format(activity.getApplicationContext().getString(R.string.custom_progress_dialog_template), progressPercentage);
        progressText.setText(progressString);
    }
}
