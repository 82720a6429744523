package com.Allabex.ImportExport;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.Allabex.AllabexMaps;
import com.Allabex.R;

/**
 * A fragment which implements the callback for async progress
 * events, and displays progress to the user in a dialog window.
 *
 * This fragment will keep track of the progress, regardless, so
 * events which occur while the progress dialog is obscured will
 * be shown to the user appropriately.
 */
public class ExportFeatureProgressFragment extends Fragment implements ProgressFragmentCallback {

    /**
     * Hold a reference to the current animated ProgressDialog
     */
    private ProgressDialog progressDialog;

    /**
     * Hold a reference to the parent activity
     */
    private Activity activity;

    /**
     * The current progress state to display (default 0)
     */
    private int progress = 0;

    /**
     * Should this progress indicator be
     * displayed as indeterminate (infinite)?
     */
    private boolean indeterminate = false;

    /**
     * The Title of this progress dialog
     */
    private String title = "Progress";

    /**
     * The Message of this progress dialog
     */
    private String message = AllabexMaps.getCurrentInstance().getString(R.string.export_features_message);

    /**
     * The maximum progress value for the dialog
     */
    private int maxValue = 0;

    /**
     * Set through setTask. While it is null, the dialog is shown without cancel controls.
     */
    private BaseExportToFileTask task = null;

    /**
     * Setup this Fragment so as to hold onto the instance
     * across configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained so progress state and the task reference survive a configuration change. The
        // dialog itself is dropped in onDetach, and only a later onPreExecute creates a new one.
        setRetainInstance(true);
    }

    /**
     * Maintain a reference to the parent Activity
     * to ensure our context is ready to display UI.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Called whenever the fragment is no longer linked to an
     * Activity. Be sure our progressDialog has been dismissed
     * and set as null.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        // A dialog belongs to the window of the activity that created it, so it is dismissed here
        // rather than left attached to a departing activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        activity = null;
    }

    /**
     * Called whenever an operation is about to begin.
     *
     * If the fragment has a living activity, and there isn't
     * already a dialog open, this will display a
     * new animated dialog to the user.
     */
    @Override
    public void onPreExecute()
    {
        // Does nothing while a dialog is already open, so repeated calls never stack dialogs.
        if (activity != null && progressDialog == null) {

            // Built from the stored fields so it shows any updates that arrived while no dialog
            // existed.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(indeterminate);
            progressDialog.setProgress(progress);
            progressDialog.setMax(maxValue);

            //Add a cancel ability to this dialog.
            if(task != null) {
                progressDialog.setCancelable(true);
                // The back button cancels, but a stray touch outside the dialog does not.
                progressDialog.setCanceledOnTouchOutside(false);

                importCancelListener cancelListener = new importCancelListener();
                progressDialog.setOnCancelListener(cancelListener);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new cancelClickedListener());
            }

            progressDialog.show();
        }
    }

    public void setTask(BaseExportToFileTask task) {
        this.task = task;
    }

    /**
     * Update this fragment's dialog to reflect the new progress state.
     * @param progress the current progress value.
     */
    @Override
    public void onProgressUpdate(int progress)
    {
        // Stored even when there is no dialog, so a later dialog starts at this value.
        this.progress = progress;
        refreshDialog();
    }

    @Override
    public void onCancelled() {
        done();
    }

    @Override
    public void onPostExecute()
    {
        done();
    }
    /**
     * Signal that this progress dialog is out of date, and
     * should close.
     */
    @Override
    public void done()
    {
        if (activity != null && progressDialog != null) {
            // Posted to the UI thread, because the dialog may only be touched there and callers
            // may be on any thread.
            activity.runOnUiThread(this::dismissDialog);
        }
    }

    /**
     * This is called on the UI thread to ensure it is not
     * difference-updating while we're trying to kill it.
     * Destroys the active ProgressDialog.
     */
    private void dismissDialog()
    {
        progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void setIndeterminate(boolean indeterminate)
    {
        this.indeterminate = indeterminate;
        refreshDialog();
    }

    @Override
    public void setTitle(String title)
    {
        this.title = title;
        refreshDialog();
    }

    @Override
    public void setMessage(String message)
    {
        this.message = message;
        refreshDialog();
    }

    @Override
    public void setMaxValue(int max)
    {
        this.maxValue = max;
        refreshDialog();
    }
    /**
     * Update our currently displayed ProgressDialog
     * to our current state. The update runs
     * on the UI thread.
     */
    private void refreshDialog()
    {
        if (activity != null && progressDialog != null) {
            // applyDialogState checks for null again because the dialog may be dismissed before
            // the posted call runs.
            activity.runOnUiThread(this::applyDialogState);
        }
    }

    private void applyDialogState() {
        if (progressDialog != null) {
            progressDialog.setTitle(this.title);
            progressDialog.setMax(this.maxValue);
            progressDialog.setIndeterminate(this.indeterminate);
            progressDialog.setMessage(this.message);
            progressDialog.setProgress(this.progress);
        }
    }

    /**
     * Both listeners call cancelExport: this one for the Cancel button, the other for back-button
     * cancellation.
     */
    class cancelClickedListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            if(task != null){
                task.cancelExport();
            }
        }
    }

    class importCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
            if(task != null){
                task.cancelExport();
            }
        }
    }
}
