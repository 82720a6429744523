/*
 * Downloads a URL to a local file and passes the file to the listener on the main thread only when
 * the task reports SUCCESS. Any other outcome ends without a listener call, so no import runs and
 * no error is shown.
 */
package com.Allabex.AllabexMapsImportFile;

import com.Allabex.ImportMap.IImportFileReadyListener;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.UrlDownloadAsyncTask;

import java.io.File;

public class DownloadAllabexMapsImportFileTask extends UrlDownloadAsyncTask
{

    IImportFileReadyListener readyListener;

    @Override
    protected void onPostExecute(Object result)
    {
        BaseAsyncTask.ETaskResult taskResult = (BaseAsyncTask.ETaskResult) result;
        if(taskResult == BaseAsyncTask.ETaskResult.SUCCESS)
        {
            readyListener.ImportListReady(file);
        }
    }

    public DownloadAllabexMapsImportFileTask(String url, File destination, IImportFileReadyListener listener)
    {
        super(url, destination);
        readyListener = listener;
    }

}
