// Stand-in for the social SDK's AppEventsLogger: logs each event with android.util.Log and keeps
// the last events in a static list that tests read with getLoggedEvents().
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";
    private static final int MAX_EVENTS = 200;

    /** One logged event. valueToSum and currency are null when not given. */
    public static final class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final String currency;
        public final String applicationId;

        LoggedEvent(String name, Double valueToSum, String currency, String applicationId) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.currency = currency;
            this.applicationId = applicationId;
        }

        @Override
        public String toString() {
            return name + (valueToSum == null ? "" : " value=" + valueToSum)
                    + (currency == null ? "" : " currency=" + currency);
        }
    }

    private static final List<LoggedEvent> events = new ArrayList<>();
    private static String userId;
    private static boolean activated;

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Leaves the application id null; the real logger takes it from the app's metadata.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(null);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    /**
     * Only sets a flag and logs; the real call starts tracking app activation and sessions.
     */
    public static synchronized void activateApp(Application application) {
        activated = true;
        Log.i(TAG, "activateApp");
    }

    public static synchronized boolean isActivated() {
        return activated;
    }

    public static synchronized void setUserID(String id) {
        userId = id;
    }

    public static synchronized String getUserID() {
        return userId;
    }

    public void logEvent(String eventName) {
        record(new LoggedEvent(eventName, null, null, applicationId));
    }

    public void logEvent(String eventName, double valueToSum) {
        record(new LoggedEvent(eventName, valueToSum, null, applicationId));
    }

    /** Recorded as an event named "purchase" with the amount and the currency code. */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        record(new LoggedEvent("purchase", purchaseAmount == null ? null : purchaseAmount.doubleValue(),
                currency == null ? null : currency.getCurrencyCode(), applicationId));
    }

    /**
     * Only writes to logcat and keeps the newest 200 events in memory; the real logger batches
     * events and sends them to its servers.
     */
    private static synchronized void record(LoggedEvent event) {
        Log.i(TAG, "event: " + event);
        events.add(event);
        if (events.size() > MAX_EVENTS) {
            events.remove(0);
        }
    }

    /** Test hook: a copy of the last logged events, oldest first. */
    public static synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Test hook: forgets the logged events, the user id and activation. */
    public static synchronized void reset() {
        events.clear();
        userId = null;
        activated = false;
    }
}
