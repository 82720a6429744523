package com.Allabex.ImportExport;

/**
 * Interface between a background asynchronous task and a fragment allowing a progress to be shown.
 */
public interface ProgressFragmentCallback{

    /**
     * Called just before the task starts executing in the background
     */
    public void onPreExecute();

    /**
     * Called just after the task finished executing in the background
     */
    public void onPostExecute();

    /**
     * Called when returning from the progress dialog
     */
    public void done();

    /**
     * Called when the task is cancelled
     */
    public void onCancelled();

    /**
     * Sets the progress bar to render in indeterminate mode. The progress bar animates continuously instead of
     * showing the progress
     * @param val  true if the progress bar should be indeterminate and false otherwise
     */
    public void setIndeterminate(boolean val);
    /**
     * Sets the maximum value when the progress bar is not indeterminate
     * @param val  the maximum value of the progress
     */
    public void setMaxValue(int val);

    /**
     * Called upon an update to the progress bar to set the new relative value
     * @param val The relative progress
     */
    public void onProgressUpdate(int val);

    /**
     * Sets the title of the progress bar, ex: "Export in progress..."
     * @param title The title of the fragment
     */
    public void setTitle(String title);

    /**
     * Sets the text of the progress dialog like "Processing 3 of 12 files..."
     * @param message The message to show in the progress fragment (ex: progress bar)
     */
    public void setMessage(String message);


}
