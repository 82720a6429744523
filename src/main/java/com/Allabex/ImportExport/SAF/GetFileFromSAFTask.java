package com.Allabex.ImportExport.SAF;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.ImportExport.ProgressFragmentCallback;
import com.Allabex.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Copies each SAFUriToFile from its content Uri to its local file in the background, reports
 * progress as whole percentages and shows a summary toast.
 */
public class GetFileFromSAFTask extends AsyncTask
{
    private List<SAFUriToFile> files;

    private ContentResolver contentResolver;
    private ProgressFragmentCallback progressCallback;


    private GetFileFromSAFCallback callback;

    private String errorMessage = "";


    public GetFileFromSAFTask(List<SAFUriToFile> files, ProgressFragmentCallback progressCallback, Activity activity, GetFileFromSAFCallback callback)
    {
        this.files = files;
        this.contentResolver = activity.getContentResolver();
        this.callback = callback;
        this.progressCallback = progressCallback;

        // In case the progress callbacks were not explicitly provided to this instance
        // Use the custom dialog as default
        if (this.progressCallback == null)
        {
            // The dialog gets this task so its Stop button can cancel the copy.
            this.progressCallback = new CustomProgressDialog(activity, this);
        }
    }


    protected void onPreExecute()
    {
        if (progressCallback != null)
        {
            // Set the title for the progress diaslog
            String title = AllabexMaps.getCurrentInstance().getString(R.string.import_from_other_clouds_title);
            // Set the messsage for the progress dialog
            String message = AllabexMaps.getCurrentInstance().getString(R.string.import_from_other_clouds_message);

            progressCallback.setTitle(title);
            progressCallback.setMessage(message);
            progressCallback.onPreExecute();
        }
    }

    /**
     * After a cancel, AsyncTask calls this instead of onPostExecute, so no toast is shown and
     * onGetToSAFFinished is not called.
     */
    @Override
    protected void onCancelled(Object output)
    {
        // Give the callback a chance to process a cancellation
        if (progressCallback != null)
        {
            progressCallback.onCancelled();
        }
    }


    // We don't use the params passed from doInBackground
    protected Object doInBackground(Object[] parms)
    {
        return importFiles();
    }


    protected void onProgressUpdate(Object[] inputProgressEstimate)
    {
        // Get the first progress update, in the future maybe we will pass more info in that
        // we need to handle
        Long temp = ((Long[])inputProgressEstimate)[0];
        long progressEstimate = temp.longValue();

        if (progressCallback != null)
        {
            // Values stay within 0 to 100, so the int cast loses nothing.
            progressCallback.onProgressUpdate((int)progressEstimate);
        }
    }


    protected void onPostExecute(Object taskResult)
    {
        // importFiles always returns a non-null Boolean, so unboxing it below cannot throw.
        Boolean result = (Boolean)taskResult;


        // Get this reference only once in the chance
        // that it somehow goes null later
        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();

        // Notify the progress callback
        if (progressCallback != null)
        {
            progressCallback.onPostExecute();
        }


        //
        // Notify the user about the import based on the result
        //


        if (app != null)
        {

            if (result == true)
            {
                // The import worked
                Toast.makeText(app, R.string.file_loaded_from_other_clouds_, Toast.LENGTH_LONG).show();
            }
            else
            {
                // The import failed
                String message = app.getString(R.string.get_file_from_other_clouds_failed_);
                // Only the message of the last IOException is kept, because each failure
                // overwrites errorMessage.
                message += errorMessage;
                Toast.makeText(app, message, Toast.LENGTH_LONG).show();
            }
        }

        callback.onGetToSAFFinished(result, files);
    }



    // Copies each source Uri into its target file, publishing progress along the way
    private Boolean importFiles()
    {
        // Assume the best for this
        boolean allSuccess = true;

        // No sense in telling the progress callback about progress if we have nothing to do
        if (files.size() == 0)
        {
            // An empty list publishes no progress but still counts as success.
            return true;
        }
        
        publishProgress(new Long[] {(long)0});

        // Add all the input files to the destination directory
        int totalFiles = files.size();

        // To figure out progress
        float progressPerFile = 100 / ((float)totalFiles);
        float downloadProgressEstimate = 0;


        for (SAFUriToFile fileToImport: files)
        {
            InputStream    fis = null;
            FileOutputStream fos = null;

            // Assume the worst for each one of these
            fileToImport.importResult = false;

            try
            {
                fis = contentResolver.openInputStream(fileToImport.sourceUri);
                // A null stream leaves importResult false but does not clear allSuccess.
                if (fis != null)
                {
                    // Open output stream for the dest file
                    fos = new FileOutputStream(fileToImport.targetFile);

                    // Read the bytes in chunks
                    int available = fis.available();

                    int bufferSize = 1024;
                    int index = 0;

                    // To keep from using up too much time dealing with counting percentages
                    // We only recalculate this part every so often
                    long previousTimestampMillis = 0;

                    // Create buffer for reading stream data into
                    while (true)
                    {
                        byte buffer[] = new byte[bufferSize];
                        int numBytesRead = fis.read(buffer, 0, bufferSize);

                        // Stop at the end of the stream
                        if (numBytesRead < 0)
                        {
                            break;
                        }

                        // Read chunk and write into file
                        fos.write(buffer, 0, numBytesRead);

                        // Every 1/2 of a second
                        long now = new Date().getTime();
                        // The first chunk always publishes, and after that progress goes out at
                        // most once every 500 ms.
                        if (previousTimestampMillis == 0 || (now - previousTimestampMillis) >= 500)
                        {
                            // Send an update about this particular file
                            double fileProgressEstimate = available > 0 ? ((double)Math.min(index, available) / ((double)available)) * progressPerFile : 0;

                            // Update the progress bar
                            publishProgress(new Long[] {(long)(downloadProgressEstimate + fileProgressEstimate)});
                            previousTimestampMillis = now;
                        }


                        // Advance by what was actually read so short reads don't skip data
                        index += numBytesRead;
                    }

                    fileToImport.importResult = true;

                    // Report the event
                    UsageReporting.reportEvent("Import Map", String.format("Map imported from %1$s", fileToImport.sourceUri.getHost()));
                }

            }
            catch(IOException ioe)
            {
                errorMessage = "IO exception sending file to SAF" + ioe.getMessage();
                Log.e("GetFileFromSAFTask", errorMessage);
                allSuccess = false;
            }
            finally
            {
                // Update the progress percentage
                downloadProgressEstimate += progressPerFile;

                // Close the streams
                try
                {
                    if (fis != null)
                    {
                        fis.close();
                    }

                    if (fos != null)
                    {
                        fos.close();
                    }
                }
                catch(IOException ioe)
                {
                    // Close failures are only logged and do not change the result.
                    Log.e("GetFileFromSAFTask", "Error closing steams after SAF upload " + ioe.getMessage());
                }
            }
        }

        // Always ends at 100, whether or not any file failed.
        publishProgress(new Long[] {(long)100});

        return allSuccess;
    }

}
