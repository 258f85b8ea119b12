// Stand-in for the HTTP client library's DBCacheStore: a response cache switch. This client
// never caches; the store only remembers whether it was enabled.
package com.yanzhenjie.nohttp.cache;

import android.content.Context;

public class DBCacheStore {

    private boolean enable = true;

    /**
     * Context ignored; no database is opened here.
     */
    public DBCacheStore(Context context) {
    }

    public DBCacheStore setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }
}
