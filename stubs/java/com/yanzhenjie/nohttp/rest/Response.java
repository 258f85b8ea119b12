// Stand-in for the HTTP client library's Response: the outcome of one request. A request that
// got an HTTP answer (whatever its status) succeeded and get() is its parsed body; one that
// failed (connection refused, timeout, ...) has get() == null and getException() set.
package com.yanzhenjie.nohttp.rest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Response<T> {

    private final Request<T> request;
    private final int responseCode;
    private final Map<String, List<String>> headers;
    private final T result;
    private final Exception exception;
    private final long networkMillis;

    Response(Request<T> request, int responseCode, Map<String, List<String>> headers,
             T result, Exception exception, long networkMillis) {
        this.request = request;
        this.responseCode = responseCode;
        this.headers = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
        this.result = result;
        this.exception = exception;
        this.networkMillis = networkMillis;
    }

    public Request<T> request() {
        return request;
    }

    /** HTTP status code, or -1 when no answer was received. */
    public int responseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public boolean isSucceed() {
        return exception == null;
    }

    /** The parsed body, or null when the request failed. */
    public T get() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public long getNetworkMillis() {
        return networkMillis;
    }
}
