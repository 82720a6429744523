// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics).
// play-services-analytics 17.0.0 is served only as a shell whose classes live in
// play-services-analytics-impl, which is not served. Trackers keep their hits in memory on this
// machine and nothing is ever sent; while the app has opted out, no hit is kept.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<>();
    private boolean appOptOut = false;
    private boolean autoActivityReports = false;

    private GoogleAnalytics() {
    }

    /** One instance for the process, whatever the context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized void enableAutoActivityReports(Application application) {
        // Only sets a flag that nothing reads; the real call registers for the application's
        // activity lifecycle so that screens are reported.
        autoActivityReports = true;
    }

    /**
     * @param configResId the tracker's configuration (an xml resource)
     */
    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker(this, configResId);
        trackers.add(tracker);
        return tracker;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return appOptOut;
    }

    /** There is nowhere to send hits to: they stay with their trackers. */
    public void dispatchLocalHits() {
    }

    public synchronized List<Tracker> getTrackers() {
        return Collections.unmodifiableList(new ArrayList<>(trackers));
    }
}
