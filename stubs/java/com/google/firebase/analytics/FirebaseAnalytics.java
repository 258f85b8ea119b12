// Stand-in for Firebase Analytics: logs each event with android.util.Log and keeps the last
// events in a static list tests can read (getLoggedEvents, reset).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalyticsStub";
    private static final int MAX_EVENTS = 100;

    private static FirebaseAnalytics instance;
    private static final List<Event> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            // The context is ignored in this stub.
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Any event name is accepted here; Firebase checks event names and drops invalid events.
        Bundle copy = params == null ? null : new Bundle(params);
        Log.i(TAG, "logEvent " + name + " " + copy);
        synchronized (FirebaseAnalytics.class) {
            events.add(new Event(name, copy));
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
    }

    // ---- Test hooks ----

    /** The last logged events, oldest first. */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized void reset() {
        events.clear();
    }

    /** One logged event; params is null when none were passed. */
    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
