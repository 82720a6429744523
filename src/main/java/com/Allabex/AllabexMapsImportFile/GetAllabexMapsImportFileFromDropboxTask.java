/*
 * Fetches a Dropbox file into the given destination and hands that destination to the listener
 * only when the result is SUCCESS. Other results call nothing, so importDropboxFile never runs and
 * no parsing error is shown.
 */
package com.Allabex.AllabexMapsImportFile;

import com.Allabex.ImportMap.Dropbox.GetDropboxFileTask;
import com.Allabex.ImportMap.IImportFileReadyListener;
import com.Allabex.Utilities.BaseAsyncTask;

import java.io.File;

public class GetAllabexMapsImportFileFromDropboxTask extends GetDropboxFileTask
{

    IImportFileReadyListener readyListener;

    @Override
    protected void onPostExecute(BaseAsyncTask.ETaskResult result)
    {
        BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult) result;
        if(taskResult == BaseAsyncTask.ETaskResult.SUCCESS)
        {
            readyListener.ImportListReady(destination);
        }
    }

    public GetAllabexMapsImportFileFromDropboxTask(String uri, File destination, IImportFileReadyListener listener)
    {
        super(uri, destination);
        readyListener = listener;
    }
}
