// Stand-in for Firebase Messaging: getToken yields an id generated once per process (tests can
// replace it with setToken or make the next fetch fail with failNextGetToken).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static final String generatedToken = "stub-fcm-" + UUID.randomUUID();
    private static String token = generatedToken;
    private static Exception nextFailure;
    /**
     * Starts false here, while Firebase starts with auto-init on unless the manifest turns it off.
     */
    private static boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            Exception failure = nextFailure;
            nextFailure = null;
            if (failure != null) {
                return Task.forException(failure);
            }
            // Hands back a finished Task at once; Firebase fetches the token from the service.
            return Task.forResult(token);
        }
    }

    public void setAutoInitEnabled(boolean enabled) {
        synchronized (FirebaseMessaging.class) {
            autoInitEnabled = enabled;
        }
    }

    public boolean isAutoInitEnabled() {
        synchronized (FirebaseMessaging.class) {
            return autoInitEnabled;
        }
    }

    // ---- Test hooks ----

    /** The token getToken yields from now on. */
    public static synchronized void setToken(String newToken) {
        token = newToken;
    }

    /** Makes the next getToken fail; null means a generic IOException. */
    public static synchronized void failNextGetToken(Exception failure) {
        nextFailure = failure != null ? failure : new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** Restores the generated token and clears the settings above. */
    public static synchronized void reset() {
        token = generatedToken;
        nextFailure = null;
        autoInitEnabled = false;
    }
}
