// Stand-in for the HTTP client library's Request: URL, method, form fields and headers of one
// request. Fields go to the query string for GET and to an x-www-form-urlencoded body for POST
// (a null value is sent as an empty string). Subclasses turn the body bytes into T.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Request<T> {

    private final String url;
    private final RequestMethod method;
    private final List<String[]> params = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private volatile boolean canceled;
    private volatile HttpURLConnection connection;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method == null ? RequestMethod.GET : method;
    }

    public String url() {
        return url;
    }

    public RequestMethod getRequestMethod() {
        return method;
    }

    public Request<T> add(String key, String value) {
        synchronized (params) {
            params.add(new String[]{key, value == null ? "" : value});
        }
        return this;
    }

    /** Adds every entry as a field; values are turned into strings. */
    public Request<T> add(Map<String, ?> fields) {
        if (fields != null) {
            for (Map.Entry<String, ?> e : fields.entrySet()) {
                Object v = e.getValue();
                add(e.getKey(), v == null ? null : String.valueOf(v));
            }
        }
        return this;
    }

    /** The fields added so far (a later value for the same key wins here). */
    public Map<String, String> getParams() {
        Map<String, String> copy = new LinkedHashMap<>();
        synchronized (params) {
            for (String[] p : params) {
                copy.put(p[0], p[1]);
            }
        }
        return copy;
    }

    /** Per-request header; overrides a global header of the same name. */
    public Request<T> addHeader(String key, String value) {
        synchronized (headers) {
            headers.put(key, value);
        }
        return this;
    }

    public Map<String, String> getHeaders() {
        synchronized (headers) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }
    }

    /** Stops the request: no callback is called for it any more. */
    public void cancel() {
        canceled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The fields as "k1=v1&k2=v2", URL-encoded in UTF-8. */
    String encodedParams() {
        StringBuilder sb = new StringBuilder();
        synchronized (params) {
            for (String[] p : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(p[0])).append('=').append(encode(p[1]));
            }
        }
        return sb.toString();
    }

    /** The URL to open: for GET the fields are appended to the query string. */
    String buildUrl() {
        String query = encodedParams();
        if (method != RequestMethod.GET || query.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    void setConnection(HttpURLConnection connection) {
        this.connection = connection;
        if (canceled && connection != null) {
            connection.disconnect();
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the raw body into the result; charset comes from Content-Type (UTF-8 if none). */
    protected abstract T parseResponse(byte[] body, String charset) throws Exception;
}
