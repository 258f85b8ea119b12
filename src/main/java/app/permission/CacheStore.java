/*
 * Serializes values to Base64 text in SharedPreferences and decodes them again on every read, so
 * nothing is held in memory but the preferences handle. put and remove write through commit, and a
 * getObject that follows sees the change. getInstance keeps one shared instance and replaces it
 * when a different application context is passed. get and getString are thin views over getObject,
 * and put with null is routed to remove.
 */
package app.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Per-app key/value store of Serializable values. Each value is written with Java serialization,
 * Base64-encoded, into the app's "mf_cache_store" SharedPreferences, and every read goes back to
 * that storage, so values outlive the instance and the process.
 */
public class CacheStore {

    private static final String TAG = "CacheStore";

    private static final String PREFS_NAME = "mf_cache_store";

    private static CacheStore instance;

    private final Context context;

    private final SharedPreferences preferences;

    private CacheStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The store is bound to the application context; a call with another application makes a new
     * store for that application.
     */
    public static synchronized CacheStore getInstance(Context context) {
        // When getApplicationContext gives null, the passed context itself is bound, and the
        // identity check below then compares against that context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The contexts are compared by identity, so a second call with the same application
        // context reuses the existing instance and its preferences.
        if (instance == null || instance.context != appContext) {
            instance = new CacheStore(appContext);
        }
        return instance;
    }

    /**
     * Returns null when nothing is stored under the key or the stored bytes cannot be read back
     * (for example after the class changed).
     */
    public Object getObject(String key) {
        String encoded = preferences.getString(key, null);
        if (encoded == null) {
            return null;
        }
        try {
            // Base64.DEFAULT also reads the NO_WRAP text that put writes; malformed text throws
            // IllegalArgumentException, which the catch below turns into null.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                // Closing in finally releases the stream even when readObject throws, for example
                // on a class that no longer matches the stored bytes.
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "read " + key + " failed: " + e);
            return null;
        }
    }

    /**
     * Same as getObject, typed by the assignment: a stored value of another type fails with a
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) getObject(key);
    }

    /**
     * A stored String as is, any other value through toString(), null when nothing is stored.
     */
    public String getString(String key) {
        Object value = getObject(key);
        return value == null ? null : value.toString();
    }

    /**
     * Stores value under key, replacing what was there. A null value removes the key.
     */
    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the encoded value on one line, with no line breaks inside the stored
            // string.
            String encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            // commit writes to storage before it returns, so the value is on disk by the time put
            // returns.
            preferences.edit().putString(key, encoded).commit();
        } catch (Exception e) {
            // A value holding a field that is not serializable throws before the editor is opened,
            // so whatever was stored under the key before stays as it was.
            Log.e(TAG, "write " + key + " failed: " + e);
        }
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
