// Stand-in for the HTTP client library's DBCookieStore: a cookie storage switch. This client
// keeps no cookies; the store only remembers whether it was enabled.
package com.yanzhenjie.nohttp.cookie;

import android.content.Context;

public class DBCookieStore {

    private boolean enable = true;

    /**
     * Context ignored; no database is opened here.
     */
    public DBCookieStore(Context context) {
    }

    public DBCookieStore setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }
}
