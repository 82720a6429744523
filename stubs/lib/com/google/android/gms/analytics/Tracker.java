// Stand-in for Google Analytics for Android's com.google.android.gms.analytics.Tracker: keeps the
// hits sent through it in memory on this machine; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private boolean advertisingIdCollection = false;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // Only stores the flag; unlike the real tracker, no advertising id is ever read or added
        // to hits.
        advertisingIdCollection = enabled;
    }

    /** Keeps a copy of the hit, unless the app has opted out. */
    public void send(Map<String, String> params) {
        if (!analytics.getAppOptOut()) {
            synchronized (hits) {
                hits.add(Collections.unmodifiableMap(new HashMap<>(params)));
            }
        }
    }

    /** The hits kept so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return Collections.unmodifiableList(new ArrayList<>(hits));
        }
    }
}
