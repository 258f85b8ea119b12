package com.veltevio.webclient;

/**
 * How WebViewCacheInterceptor keeps the files it fetches.
 */
public enum CacheType {
    // A file is kept unless the response forbids it (Cache-Control no-store/no-cache, Pragma no-cache).
    NORMAL,
    // A file is kept whatever the response headers say.
    FORCE
}
