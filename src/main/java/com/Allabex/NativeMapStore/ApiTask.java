/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome on the main
 * thread. The task is executed with a Parameters object holding the URL, an optional POST map and
 * a Callback. performRequest sends the request, reads the body of a 200 response and parses it as
 * JSON into a Result. onPostExecute calls callback.success with that Result, or callback.failure
 * when performRequest returned null, and calls neither if the task was cancelled or no callback
 * was captured.
 */
package com.Allabex.NativeMapStore;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask extends AsyncTask {
    private static String logTag = "MapStore.ApiTask";
    
    /**
     * Captured from the parameters on the background thread and read in onPostExecute; it stays
     * null if performRequest returns before reading the parameters, so neither callback method
     * runs then.
     */
    private Callback callback;

    public interface Callback {
        void success(Result result);
        void failure();
    }

    public static class Parameters {
        String url;
        Callback callback;
        Map<String, String> postParameters;
    }

    /**
     * httpResponse holds the status code for any response, while json and rawResult are filled
     * only from a 200 body; a non-200 response still yields a Result with both null.
     */
    public static class Result {
        public int httpResponse;
        public JSONObject json;
        public String rawResult;

        @Override
        public String toString() {
            return String.format(Locale.CANADA, "[ApiTask.Result httpResponse=%d json=%s]", httpResponse, json);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Copies the untyped varargs into a Parameters array, so every argument must be a
        // Parameters instance or the copy throws ArrayStoreException.
        return performRequest(Arrays.copyOf(params, params.length, Parameters[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        Result result = (Result)o;

        String.format("onPostExecute result=%s",result);

        boolean cancelled = isCancelled();
        boolean callbackSet = (callback != null);

        if ( ! cancelled && callbackSet ) {
            if ( result == null ) {
                callback.failure();
            } else {
                callback.success(result);
            }
        }
    }

    /**
     * Only the first Parameters is used; any further ones are ignored.
     */
    private Result performRequest(Parameters... params) {
        if ( isCancelled() ) {
            return null;
        }
        if (params.length <= 0 || params[0] == null) {
            return null;
        }

        Parameters p = params[0];
        callback = p.callback;

        if (p.url == null) {
            return null;
        }

        URL url;
        try {
            url = new URL(p.url);
        } catch (MalformedURLException e) {
            String message = String.format("Exception parsing urlString %s",p.url);
            Log.e(logTag,message,e);
            return null;
        }

        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            String message = String.format("Exception open connection for url %s",url);
            Log.e(logTag,message,e);
            return null;
        }

        //Set Request body (POST)
        byte[] postData = null;

        // Builds a form-encoded body in the map's key iteration order. For example, {q: "a b", n:
        // "1"} gives q=a+b&n=1 when q iterates first.
        if ( p.postParameters != null && p.postParameters.size() > 0 ) {
            StringBuilder builder = new StringBuilder();
            String[] parametersArray = p.postParameters.keySet().toArray(new String[p.postParameters.size()]);
            for ( int i = 0; i < parametersArray.length; i++ ) {
                if ( i != 0 ) {
                    builder.append("&");
                }
                try {
                    builder.append(URLEncoder.encode(parametersArray[i],"UTF-8"));
                    builder.append("=");
                    builder.append(URLEncoder.encode(p.postParameters.get(parametersArray[i]),"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    String message = "Exception encoding post data values";
                    Log.e(logTag,message,e);
                    return null;
                }
            }
            String postDataString = builder.toString();
            postData = postDataString.getBytes();

            String.format("set post parameters %s",postDataString);
        }

        int responseCode = 0;
        String response = null;
        try {
            urlConnection.setRequestProperty("User-Agent", MapStoreUtils.USER_AGENT);

            urlConnection.setDoInput(true);

            if (postData != null) {
                urlConnection.setDoOutput(true);
                // The exact byte length is set before the output stream is opened, so the body is
                // sent with a fixed Content-Length instead of chunked.
                urlConnection.setFixedLengthStreamingMode(postData.length);
                BufferedOutputStream postStream = new BufferedOutputStream(urlConnection.getOutputStream());
                postStream.write(postData);
                postStream.close();
            }

            // Cancellation is checked before and after waiting for the status code so a cancelled
            // task skips the remaining reads; the finally block still disconnects on these early
            // returns.
            if ( isCancelled() ) {
                return null;
            }

            try {
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                // an "authentication challenge" error is treated as a 401 response
                if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                    responseCode = 401;
                } else {
                    throw e;
                }
            }

            if ( isCancelled() ) {
                return null;
            }

            // Only a 200 body is read. readLine drops line terminators, so a multi-line body is
            // joined into one string before parsing.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder responseT = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    responseT.append(line);
                }
                reader.close();
                response = responseT.toString();
            }
        } catch (IOException e) {
            String message = "Exception reading or writing to network stream";
            Log.e(logTag,message,e);
            return null;
        } finally {
            urlConnection.disconnect();
        }

        String.format("responseCode=%d response=%s",responseCode,response);

        Result result = new Result();
        result.httpResponse = responseCode;

        // An empty 200 body leaves json null and rawResult empty; a body that is not a JSON object
        // makes the whole request return null, which onPostExecute reports as a failure.
        if ( response != null && response.length() > 0 ) {
            try {
                result.json = new JSONObject(response);
            } catch (JSONException e) {
                String message = String.format("Error parsing response %s",response);
                Log.e(logTag,message,e);
                return null;
            }
        }

        result.rawResult = response;

        return result;
    }
}
