// Stand-in for the HTTP client library's InitializationConfig: timeouts, retry count and
// headers sent with every request, built with newBuilder(context)...build().
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.cache.DBCacheStore;
import com.yanzhenjie.nohttp.cookie.DBCookieStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InitializationConfig {

    public static final int DEFAULT_TIMEOUT = 10000;

    private final Context context;
    private final int connectTimeout;
    private final int readTimeout;
    private final int retry;
    private final Map<String, String> headers;
    private final DBCacheStore cacheStore;
    private final DBCookieStore cookieStore;

    private InitializationConfig(Builder builder) {
        this.context = builder.context;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.retry = builder.retry;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        // A store not set on the builder stays null here, whereas NoHttp's InitializationConfig
        // falls back to a DBCacheStore and a DBCookieStore built from the context.
        this.cacheStore = builder.cacheStore;
        this.cookieStore = builder.cookieStore;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public Context getContext() {
        return context;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** Extra attempts after a failed one. */
    public int getRetry() {
        return retry;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public DBCacheStore getCacheStore() {
        return cacheStore;
    }

    public DBCookieStore getCookieStore() {
        return cookieStore;
    }

    public static final class Builder {
        private final Context context;
        private int connectTimeout = DEFAULT_TIMEOUT;
        private int readTimeout = DEFAULT_TIMEOUT;
        private int retry = 0;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private DBCacheStore cacheStore;
        private DBCookieStore cookieStore;

        private Builder(Context context) {
            this.context = context == null ? null : context.getApplicationContext();
        }

        public Builder connectionTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public Builder retry(int count) {
            this.retry = Math.max(0, count);
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Builder cacheStore(DBCacheStore store) {
            this.cacheStore = store;
            return this;
        }

        public Builder cookieStore(DBCookieStore store) {
            this.cookieStore = store;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
