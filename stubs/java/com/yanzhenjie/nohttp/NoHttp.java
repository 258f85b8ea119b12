// Stand-in for the HTTP client library's NoHttp entry point: global configuration, request
// queues and string requests. Without initialize() a default configuration is used
// (10 s timeouts, no retry, no extra headers).
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

public final class NoHttp {

    private static volatile InitializationConfig config;

    private NoHttp() {
    }

    public static void initialize(InitializationConfig initializationConfig) {
        config = initializationConfig;
    }

    public static InitializationConfig getInitializeConfig() {
        InitializationConfig current = config;
        if (current == null) {
            // Falls back to defaults here, where NoHttp throws if initialize() was never called.
            current = InitializationConfig.newBuilder(null).build();
        }
        return current;
    }

    /** A queue that runs its requests on threadPoolSize background threads. */
    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new StringRequest(url, method);
    }
}
