/*
 * Saves and reads one account and password pair as a two-element String array under a single
 * CacheStore key, so each save overwrites the pair before it.
 */
package app.permission;

import android.content.Context;

/**
 * The last account and password used to log in, kept in CacheStore for the login form.
 */
public class AccountCache {

    private static final String KEY = "mf_last_account";

    /**
     * Replaces the saved pair. A null account or password is stored as an empty string.
     */
    public static void save(Context context, String account, String password) {
        String[] pair = new String[]{account == null ? "" : account, password == null ? "" : password};
        CacheStore.getInstance(context).put(KEY, pair);
    }

    /**
     * Returns {account, password}, or null when nothing was saved.
     */
    public static String[] readAccount(Context context) {
        Object value = CacheStore.getInstance(context).getObject(KEY);
        // A missing key, bytes that cannot be read back, or a value of any other type all end in
        // null here.
        if (value instanceof String[]) {
            return (String[]) value;
        }
        return null;
    }
}
