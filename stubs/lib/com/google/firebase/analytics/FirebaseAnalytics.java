// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not
// served in a version that works with the Android support library. Events and user properties are
// kept in memory on this machine, in the order logged, and are never sent anywhere. While
// collection is disabled nothing is recorded, as with the real collection switch.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";

        private Event() {
        }
    }

    public static final class Param {
        public static final String COUPON = "coupon";
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
        public static final String TAX = "tax";
        public static final String TRANSACTION_ID = "transaction_id";

        private Param() {
        }
    }

    /** One logged event: its name and a copy of its parameters (null when none were given). */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new ArrayList<>();
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /** One instance for the process, whatever the context. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            // Any name and parameters are kept as given, whereas Firebase Analytics checks event
            // names and parameter limits and drops events that break them.
            events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
        }
    }

    public synchronized void setUserProperty(String name, String value) {
        if (collectionEnabled) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        // The switch lives only in this object, so each process starts enabled, while Firebase
        // keeps this setting across app launches.
        collectionEnabled = enabled;
    }

    /** The events recorded so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** The user properties recorded so far. */
    public synchronized Map<String, String> getUserProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(userProperties));
    }

    public synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Forgets what was recorded (for tests). */
    public synchronized void clearRecorded() {
        events.clear();
        userProperties.clear();
    }
}
