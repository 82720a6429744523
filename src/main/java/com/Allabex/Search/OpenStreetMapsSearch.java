/*
 * Searches OpenStreetMap services for places within one map, with native code building the request
 * URLs, parsing the responses and producing the results. start() asks native code for up to four
 * URLs, one per search level plus an Overpass query, from the visible bounds and the whole map's
 * corners. It then downloads each URL in parallel with ApiTask. Each finished download is handed
 * back to native code; once that call returns true, the remaining downloads are cancelled and
 * AddPlacemarksTask pulls the results. The results arrive through insertResult, are filtered to
 * points on the map and are reported to the listener. Calls other than insertResult and the task
 * bodies are expected on the main thread, and cancel() releases the native handle.
 */
package com.Allabex.Search;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.Allabex.Api.JniCallback;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapViewUtils;
import com.Allabex.MapView.MapViewUtils.Bounds;
import com.Allabex.Model.Map;
import com.Allabex.Utilities.UrlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

@JniCallback
public class OpenStreetMapsSearch {

    /**
     * Receives the query and mResults itself, not a copy, so the list a receiver holds is cleared
     * if another placemark pass starts.
     */
    public interface OsmSearchCompleteListener {
        void onOsmSearchCompleteListener(String query, ArrayList<OpenStreetMapsSearchResult> results);
    }

    /**
     * Native code receives each constant's ordinal as the level, so reordering the constants
     * changes which level native code sees.
     */
    enum ESearchType {
        eSearchTypeClosestLevel,
        eSearchTypeMediumLevel,
        eSearchTypeFarthestLevel,
        eSearchTypeOverpassApi
    }

    /**
     * Pairs a level with the URL string native code produced for it; used only while start()
     * decides which downloads to launch.
     */
    class LevelAndUrl {
        ESearchType level;
        String url;

        LevelAndUrl(ESearchType _level, String _url) {
            level = _level;
            url = _url;
        }

        @Override
        public String toString() {
            return String.format("LevelAndUrl(level=%s, url=%s)", level.toString(), url);
        }
    }

    /**
     * Created in the constructor and set to 0 once cancel() disposes it, so a second cancel() does
     * not dispose it again.
     */
    private long mHandle;
    private String mQuery;
    private OsmSearchCompleteListener mListener;
    private Bounds<MapPoint> mBounds;
    private Map mMap;
    private AddPlacemarksTask placemarksTask = null;
    /**
     * Null before start() and again after cancelApiTasks(); start() treats non-null as already
     * running, and handleApiTaskComplete ignores any task not in this list.
     */
    private ArrayList<ApiTask> apiTasks = null;
    /**
     * Checked by AddPlacemarksTask.onPostExecute so a cancelled search never reaches the listener.
     */
    private boolean mCancelled = false;
    /**
     * Filled by insertResult on the placemark worker thread and cleared in
     * AddPlacemarksTask.onPreExecute.
     */
    private ArrayList<OpenStreetMapsSearchResult> mResults = new ArrayList<>();

    /**
     * Allocates the native handler at once; nothing is downloaded until start().
     */
    OpenStreetMapsSearch(OsmSearchCompleteListener _listener, String query, String[] searchXmlParams, Map map, Bounds<MapPoint> bounds) {
        mQuery = query;
        mHandle = jniCreateOsmHandler(searchXmlParams);

        mListener = _listener;
        mMap = map;
        mBounds = bounds;
    }

    public void start() {
        // we don't worry about synchronization since we assume all calls
        // originate from the main thread

        // might need to synchronize here... but not really worrying about it
        if (null != this.apiTasks) {
            // Repeated calls do nothing while downloads are tracked; apiTasks becomes null again
            // when all levels are done or the search is cancelled.
            return;
        }

        // Stays null if the georeferencing, the map geometry, the converted view bounds or either
        // map corner is missing, which reports the empty result list to the listener straight
        // away.
        ArrayList<LevelAndUrl> levelAndUrls = null;
        MapGeometry.MapGeometryItem mapGeometryItem = null;
        Georeferencing georeferencing = null;
        MapGeometry mapGeometry = MapGeometry.getInstance();
        georeferencing = mapGeometry.getGeoreferencingForMap(mMap);
        if (null == georeferencing) {
            Log.e("OpenStreetMapsSearch", "urlsForSearching - could not get Georeferencing");
        } else {
            mapGeometryItem = mapGeometry.getGeometryForMap(mMap);
            if (null == mapGeometryItem) {
                Log.e("OpenStreetMapsSearch", "urlsForSearching - could not get map bounds for current view");
            } else {
                // Turns the visible MapPoint corners into latitude/longitude so they can be passed
                // to native code alongside the map's own corners.
                Bounds<Location> viewBoundsLocations = MapViewUtils.convertMapPointBoundsToLocationBounds(georeferencing, mBounds, true);
                if (null == viewBoundsLocations) {
                    Log.e("OpenStreetMapsSearch", "urlsForSearching - could not get locations for bounds of current view");
                } else {
                    Bounds<Location> totalBounds = new Bounds();

                    // the "total" bounds are the corners of the whole map
                    totalBounds.lowerRight = mapGeometryItem.getLowerRight();
                    totalBounds.upperLeft = mapGeometryItem.getUpperLeft();

                    if (totalBounds.lowerRight == null || totalBounds.upperLeft == null) {
                        Log.e("OpenStreetMapsSearch", "urlsForSearching - could not get bounds of current map");
                    } else {
                        // Any level for which native code returns null is left out, so fewer than
                        // four downloads may start.
                        levelAndUrls = new ArrayList<>();
                        String url = urlForSearch(ESearchType.eSearchTypeClosestLevel,
                                viewBoundsLocations,
                                totalBounds);
                        if (null != url) {
                            levelAndUrls.add(new LevelAndUrl(ESearchType.eSearchTypeClosestLevel, url));
                        }
                        url = urlForSearch(ESearchType.eSearchTypeMediumLevel,
                                viewBoundsLocations,
                                totalBounds);
                        if (null != url) {
                            levelAndUrls.add(new LevelAndUrl(ESearchType.eSearchTypeMediumLevel, url));
                        }
                        url = urlForSearch(ESearchType.eSearchTypeFarthestLevel,
                                viewBoundsLocations,
                                totalBounds);
                        if (null != url) {
                            levelAndUrls.add(new LevelAndUrl(ESearchType.eSearchTypeFarthestLevel, url));
                        }
                        url = urlForSearch(ESearchType.eSearchTypeOverpassApi,
                                viewBoundsLocations,
                                totalBounds);
                        if (null != url) {
                            levelAndUrls.add(new LevelAndUrl(ESearchType.eSearchTypeOverpassApi, url));
                        }
                    }
                }
            }
        }

        if (null == levelAndUrls) {
            Log.e("OpenStreetMapsSearch", "doSearch() could not create urls for seaching");
            notifyListener();
        } else {
            apiTasks = new ArrayList<>();
            for (LevelAndUrl levelAndUrl : levelAndUrls) {
                URL url = null;
                try {
                    url = new URL(levelAndUrl.url);
                } catch (MalformedURLException e) {
                    Log.e("OpenStreetMapsSearch", String.format("Exception parsing urlString %s", levelAndUrl.url), e);
                }
                if (null != url) {
                    ApiTask task = new ApiTask(this);
                    task.url = url;
                    task.level = levelAndUrl.level;
                    // delay starting the overpass task
                    if (task.level == ESearchType.eSearchTypeOverpassApi) {
                        // The Overpass worker sleeps 200 ms before it connects; the other three
                        // connect at once.
                        task.delayMillis = 200;
                    }
                    apiTasks.add(task);
                    // The shared pool lets the downloads run side by side instead of queuing on
                    // AsyncTask's serial default executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    // A URL that cannot be parsed is fed to native code as an empty response for
                    // its level, the same as a download that produced nothing.
                    startPlacemarksTask(levelAndUrl.level, "");
                }
            }
        }
    }

    /**
     * Marks the search cancelled and cancels the downloads. It then blocks until any placemark
     * task finishes, so jniGetResults is no longer running on the handle when the handle is
     * disposed.
     */
    public void  cancel()
    {
        mCancelled = true;
        cancelApiTasks();
        if (null != placemarksTask) {
            try {
                placemarksTask.get();
            } catch (InterruptedException e) {
                Log.e("OpenStreetMapsSearch", "cancel: Interrupted " + e.getMessage());
            } catch (ExecutionException e) {
                Log.e("OpenStreetMapsSearch", "cancel: Execution exception " + e.getMessage());
            }
            placemarksTask = null;
        }
        if (0 != mHandle) {
            jniDisposeOsmHandler(mHandle);
            mHandle = 0;
        }
    }

    private void cancelApiTasks() {
        if (null != apiTasks) {
            for (ApiTask apiTask : apiTasks) {
                // Passing false lets a running download finish, but AsyncTask then skips its
                // onPostExecute because the task is cancelled.
                apiTask.cancel(false);
            }
            // Setting the list to null makes any completion that still arrives return at the null
            // check in handleApiTaskComplete.
            apiTasks.clear();
            apiTasks = null;
        }
    }

    // this is called by JNI
    // Don't change signature without changing JNI
    @JniCallback
    private void insertResult(String tag_key,
                              String tag_value,
                              String placemark_title,
                              String placemark_description,
                              String osm_id,
                              double latitude,
                              double longitude) {
        // Called from native code during jniGetResults on the placemark worker thread. Each point
        // is converted to map coordinates and kept only if mMap reports it on the map; without
        // georeferencing every result is dropped.
        OpenStreetMapsSearchResult result = new OpenStreetMapsSearchResult(tag_key, tag_value, placemark_title, placemark_description, osm_id, latitude, longitude);
        // is the result within the bounds of the selected map?
        MapGeometry mapGeometry = MapGeometry.getInstance();
        Georeferencing georeferencing = mapGeometry.getGeoreferencingForMap(mMap);
        if (null != georeferencing) {
            Location location = new Location("Allabex_Georeferencing"); // name is arbitrary
            location.setLatitude(result.mLatitude);
            location.setLongitude(result.mLongitude);
            MapPoint mapPoint = georeferencing.convertLocationToMapPoint(location);
            if (mMap.pointIsOnMap(mapPoint)) {
                mResults.add(result);
            }
        }
    }

    /**
     * Records one level's response. Until native code returns true, nothing else happens; for
     * example, if the closest level's response completes the search, any medium, farthest or
     * Overpass downloads still running are cancelled and the placemark pass starts.
     */
    private void startPlacemarksTask(ESearchType level, String response) {
        boolean allDone = addResponse(level, response);
        if (!allDone) {
            return;
        }

        cancelApiTasks();

        placemarksTask = new AddPlacemarksTask(this);
        placemarksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void notifyListener() {
        if (null != mListener) {
            mListener.onOsmSearchCompleteListener(mQuery, mResults);
        }
    }

    /**
     * Completions for a cancelled search, or for a task no longer tracked, are dropped. Otherwise
     * the task is removed so a later cancelApiTasks() skips it, and its response is passed on;
     * that response is null if the download failed.
     */
    private void handleApiTaskComplete(ApiTask apiTask) {
        Log.i("OpenStreetMapsSearch", String.format("handleApiTaskComplete - %s", apiTask.url));
        if (null == apiTasks) {
            // canceled
            return;
        }

        if (!apiTasks.contains(apiTask)) {
            // canceled
            return;
        }
        apiTasks.remove(apiTask);
        startPlacemarksTask(apiTask.level, apiTask.response);
    }

    private boolean addResponse(ESearchType level, String response) {
        // Native code always receives a string, so a failed download counts as an empty response
        // for its level.
        if (null == response) {
            response = "";
        }
        return jniAddResponseFromSearchLevelAndCheckIsDone(mHandle, level.ordinal(), response);
    }

    /**
     * Sends the view corners and the whole-map corners to native code for one level; a null
     * mapBounds sends zeros for the four view values. Only a non-empty URL goes through
     * UrlUtils.urlEncodeQuery. An empty string passes start()'s null check, fails URL parsing
     * there and is recorded as an empty response.
     */
    private String urlForSearch(ESearchType level, Bounds<Location> mapBounds, Bounds<Location> totalBounds) {
        // both bounds are latitude/longitude values
        double mapLatUpper = (null != mapBounds) ? mapBounds.upperLeft.getLatitude() : 0;
        double mapLonLeft = (null != mapBounds) ? mapBounds.upperLeft.getLongitude() : 0;
        double mapLatLower = (null != mapBounds) ? mapBounds.lowerRight.getLatitude() : 0;
        double mapLonRight = (null != mapBounds) ? mapBounds.lowerRight.getLongitude() : 0;
        double totalLatUpper = totalBounds.upperLeft.getLatitude();
        double totalLonLeft = totalBounds.upperLeft.getLongitude();
        double totalLatLower = totalBounds.lowerRight.getLatitude();
        double totalLonRight = totalBounds.lowerRight.getLongitude();
        String url =
        jniUrlForSearch(mHandle, level.ordinal(),
                mQuery,
                mapLatUpper,
                mapLonLeft,
                mapLatLower,
                mapLonRight,
                totalLatUpper,
                totalLonLeft,
                totalLatLower,
                totalLonRight
                );
        if (null != url && !url.isEmpty()) {
            url = UrlUtils.urlEncodeQuery(url);
        }
        return url;
    }

//////////////////////
// JNI interface
/////////////////////
    private static native long jniCreateOsmHandler(String[] searchXmlParams);
    private static native void jniDisposeOsmHandler(long handle);
    private static native String jniUrlForSearch(long handle,
                                                 int levelInt,
                                                 String searchText,
                                                 double mapLatUpper,
                                                 double mapLonLeft,
                                                 double mapLatLower,
                                                 double mapLonRight,
                                                 double totalLatUpper,
                                                 double totalLonLeft,
                                                 double totalLatLower,
                                                 double totalLonRight
    );
    private static native boolean jniAddResponseFromSearchLevelAndCheckIsDone(long handle, int levelInt, String response);
    // results are delivered through insertResult
    private native boolean jniGetResults(long handle);

// end JNI

    static class AddPlacemarksTask extends AsyncTask {

        /**
         * A weak reference means a pending task does not keep the search object from being garbage
         * collected.
         */
        AddPlacemarksTask(OpenStreetMapsSearch activity) {
            super();
            searchRef = new WeakReference<>(activity);
        }
        /**
         * Runs on the main thread before doInBackground, so insertResult starts from an empty list
         * each pass.
         */
        protected void onPreExecute() {
            OpenStreetMapsSearch searchActivity = searchRef.get();
            if (null != searchActivity) {
                searchActivity.mResults.clear();
            }
        }

        /**
         * Does nothing if the search object is gone, this task was cancelled or cancel() was
         * called; otherwise it clears placemarksTask and reports mResults.
         */
        protected void onPostExecute(Object result) {
            OpenStreetMapsSearch searchActivity = searchRef.get();
            if (null == searchActivity) {
               return;
            }
            if (isCancelled() || searchActivity.mCancelled) {
                return;
            }
            searchActivity.placemarksTask = null;
            searchActivity.notifyListener();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            if (isCancelled()) {
                return null;
            }
            OpenStreetMapsSearch searchActivity = searchRef.get();
            if (null != searchActivity) {
                // Results come back through insertResult during this call, on this worker thread.
                if (!searchActivity.jniGetResults(searchActivity.mHandle)) {
                    Log.e("AddPlacemarksTask", "jniGetResults failed");
                }
            }
            return null;
        }

        private WeakReference<OpenStreetMapsSearch> searchRef;

    }

    /**
     * Downloads one level's URL on a worker thread, leaving the body in response or setting
     * failed. It then hands itself back to the search on the main thread.
     */
    static class ApiTask extends AsyncTask {
        ApiTask(OpenStreetMapsSearch searchActivity) {
            super();
            searchRef = new WeakReference<>(searchActivity);
        }
        @Override
        protected Object doInBackground(Object[] args) {
            return download();
        }

        private Void download() {
            // Only the Overpass task has a delay; an interrupted sleep ends the task with neither
            // response nor failed set.
            if (delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    Log.e("HttpGetTask", String.format("Exception in delayed start for %s", url), e);
                    return null;
                }
            }
            if (isCancelled()) {
                return null;
            }
            if (null == url) {
               return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 7 seconds; a timeout surfaces later as an
                // IOException and sets failed.
                connection.setConnectTimeout(7000); // millis
                connection.setReadTimeout(7000);
            } catch (IOException e) {
                Log.e("HttpGetTask", String.format("Exception open connection for url %s", url), e);
                return null;
            }

            InputStream responseStream = null;
            try {
                // getInputStream throws for error statuses of 400 and up, which lands in the catch
                // below. The status check covers other non-2xx codes: 304 / 100 is 3, so a 304 is
                // also marked failed.
                responseStream = connection.getInputStream();
                if (connection.getResponseCode() / 100 != 2) {
                    failed = true;
                    return null;
                }
            } catch (IOException e) {
                failed = true;
                return null;
            }

            try {
                // Lines are appended with no separator, so a body of "a", newline, "b" is stored
                // as "ab".
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream));
                StringBuilder sb = new StringBuilder();
                while (true) {
                        String line = null;
                        line = responseReader.readLine();
                        if (null != line) {
                            sb.append(line);
                        } else {
                           break;
                        }
                }
                responseReader.close();
                String responseString = sb.toString();
                response = responseString;
            } catch (IOException e) {
                failed = true;
                return null;
            } finally {
                connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never reaches this method, because AsyncTask calls onCancelled
            // instead; the check also covers cancellation racing with completion.
            if (isCancelled()) {
                return;
            }
            OpenStreetMapsSearch activity = searchRef.get();
            if (null == activity) {
               return;
            }
            // Both branches report completion the same way; a failed task carries a null response,
            // which addResponse turns into an empty string.
            if (failed) {
                String s = String.format("searchFailed for task level=%d url=%s", level.ordinal(), url.toString());
                activity.handleApiTaskComplete(this);
            } else {
                activity.handleApiTaskComplete(this);
            }
        }

        /**
         * url and level are set by start() before the task executes and are not changed
         * afterwards.
         */
        URL url;
        ESearchType level;
        String response; // set by background thread
        /**
         * Set only for non-2xx statuses and read errors; a skipped or interrupted download leaves
         * it false with response still null.
         */
        boolean failed = false;
        /**
         * 200 for the Overpass level and 0 for the others, as set in start().
         */
        long delayMillis = 0;
        private WeakReference<OpenStreetMapsSearch> searchRef;
    }
}
