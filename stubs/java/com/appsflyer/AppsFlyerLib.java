// Stand-in for the attribution SDK's AppsFlyerLib: logs each event with android.util.Log and
// keeps the last events in a static list that tests read with getLoggedEvents(). Setters store.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final int MAX_EVENTS = 200;

    /** One logged event; values is a copy of the map given (empty when null was given). */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values == null
                    ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(values));
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    private static AppsFlyerLib instance;
    private static final List<LoggedEvent> events = new ArrayList<>();

    private boolean debugLog;
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean started;
    private String customerUserId;
    private String androidId;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public synchronized void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public synchronized boolean isDebugLog() {
        return debugLog;
    }

    /**
     * Only stores the key and listener, and the listener is never called here, whereas the real
     * SDK delivers conversion data to it.
     */
    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public synchronized String getDevKey() {
        return devKey;
    }

    /** The listener given to init, so a test can play attribution callbacks. */
    public synchronized AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }

    /**
     * Only sets a flag and logs, while the real SDK starts tracking and reports the launch.
     */
    public synchronized void start(Context context) {
        started = true;
        Log.i(TAG, "start");
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized String getCustomerUserId() {
        return customerUserId;
    }

    public synchronized void setAndroidIdData(String id) {
        androidId = id;
    }

    public synchronized String getAndroidIdData() {
        return androidId;
    }

    /**
     * Only writes the event to logcat and to the in-memory list, keeping the newest 200; the real
     * SDK sends it to its servers.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        LoggedEvent event = new LoggedEvent(eventName, eventValues);
        Log.i(TAG, "event: " + event);
        synchronized (AppsFlyerLib.class) {
            events.add(event);
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
    }

    /** Test hook: a copy of the last logged events, oldest first. */
    public static synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Test hook: forgets the logged events and every stored setting. */
    public static synchronized void reset() {
        events.clear();
        instance = null;
    }
}
