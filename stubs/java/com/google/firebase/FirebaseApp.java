// Stand-in for Firebase's FirebaseApp: remembers that the default app was initialised.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never null here; Firebase gives null when the app's resources hold no options.
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    // ---- Test hooks ----

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void reset() {
        instance = null;
    }
}
