/*
 * Fetches header data for one URL on a background thread and passes its MIME type, final URL and
 * header text to a listener on the main thread. doInBackground hands the work to fetchHeaders,
 * which fills three fields that onPostExecute later reads, so those fields carry the result
 * between the two steps.
 */
package com.Allabex.Utilities;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class CheckUrlHeaderAsyncTask extends AsyncTask<URL, Integer, Boolean> {

    private String resolvedUrl = null;
    private String mimeType = "";
    private String headerInfo = "";

    private OnURLHeaderDataReadyListener listener;

    public interface OnURLHeaderDataReadyListener {
        void onUrlHeaderDataAvailable(String mimeType, String resolvedUrl, String headerInfo);
    }

    public CheckUrlHeaderAsyncTask(OnURLHeaderDataReadyListener listener) {
        this.listener = listener;
    }

    private Boolean fetchHeaders(URL... params) {
        URL url = params[0];

        //Get the host so we can ensure we are not hitting a Dropbox address.
        Uri uri = Uri.parse(url.toString());

        NetworkConnection nc = new NetworkConnection(url);
        boolean succeeded = false;

        // A host equal to this one is never contacted, so the fields keep their defaults and the
        // result is false.
        if (!uri.getHost().equals("www.dropbox.com")) {
            try {
                if (nc.openConnection() != -1) {
                    resolvedUrl = nc.getUrl();
                    String scheme = Uri.parse(resolvedUrl).getScheme();
                    // The case-insensitive substring test accepts both http and https, so any
                    // other scheme leaves the MIME type empty.
                    if (scheme != null && StringUtils.containsIgnoreCase(scheme, "http")) {
                        mimeType = nc.getMimeType();
                    }
                    headerInfo = nc.getHeaderInfo();
                    succeeded = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return succeeded;
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        return fetchHeaders(urls);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The success flag is not passed on; when no connection was opened the listener gets a
        // null URL and empty strings.
        if (listener != null) {
            listener.onUrlHeaderDataAvailable(mimeType, resolvedUrl, headerInfo);
        }
    }
}
