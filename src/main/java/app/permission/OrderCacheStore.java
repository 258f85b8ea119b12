/*
 * Stores OrderCache objects in CacheStore under "order_cache_" plus the caller's key. The prefix
 * keeps these entries apart from other CacheStore keys that do not start with it.
 */
package app.permission;

import android.content.Context;

import app.model.OrderCache;

/**
 * OrderCache entries kept in CacheStore, one per key (the callers use "Google" plus the sku).
 */
public class OrderCacheStore {

    private static final String PREFIX = "order_cache_";

    /**
     * Null when nothing is stored under the key.
     */
    public static OrderCache load(Context context, String key) {
        Object value = CacheStore.getInstance(context).getObject(PREFIX + key);
        // A missing, unreadable or differently typed value gives null; for the sku "gem_100" the
        // caller's key "Googlegem_100" is read from "order_cache_Googlegem_100".
        return value instanceof OrderCache ? (OrderCache) value : null;
    }

    /**
     * Replaces any entry under the key; a null cache removes it.
     */
    public static void save(Context context, String key, OrderCache cache) {
        CacheStore.getInstance(context).put(PREFIX + key, cache);
    }

    public static void remove(Context context, String key) {
        CacheStore.getInstance(context).remove(PREFIX + key);
    }
}
