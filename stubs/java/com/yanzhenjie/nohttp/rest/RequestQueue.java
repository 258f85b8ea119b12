// Stand-in for the HTTP client library's RequestQueue: runs requests over HttpURLConnection on
// a fixed pool of daemon threads and calls the listener on the main looper
// (onStart, then onSucceed or onFailed, then onFinish). Connect/read timeouts, the retry count
// and the global headers come from NoHttp.getInitializeConfig(). A failed attempt (I/O error)
// is retried; after the last attempt onFailed gets a Response whose getException() is the error.
// A cancelled request gets no further callbacks.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

    private static final AtomicInteger QUEUE_COUNT = new AtomicInteger();

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> active = Collections.newSetFromMap(new ConcurrentHashMap<Request<?>, Boolean>());
    private volatile boolean stopped;

    public RequestQueue(int threadPoolSize) {
        final String prefix = "NoHttp-" + QUEUE_COUNT.incrementAndGet() + "-";
        final AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), r -> {
            Thread t = new Thread(r, prefix + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** Queues the request; "what" is handed back to every listener callback. */
    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        if (stopped) {
            Logger.d("Queue stopped, request dropped: " + request.url());
            return;
        }
        active.add(request);
        try {
            executor.execute(() -> run(what, request, listener));
        } catch (RejectedExecutionException e) {
            active.remove(request);
            Logger.e("Request rejected: " + request.url(), e);
        }
    }

    /** Number of requests queued or running. */
    public int unFinishSize() {
        return active.size();
    }

    /** Cancels every queued or running request. */
    public void cancelAll() {
        for (Request<?> r : active) {
            r.cancel();
        }
        active.clear();
    }

    /** Cancels everything and ends the threads; later add() calls are ignored. */
    public void stop() {
        stopped = true;
        cancelAll();
        executor.shutdownNow();
    }

    private <T> void run(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        if (request.isCanceled()) {
            active.remove(request);
            return;
        }
        mainHandler.post(() -> {
            if (!request.isCanceled() && listener != null) {
                listener.onStart(what);
            }
        });
        final Response<T> response = execute(request);
        active.remove(request);
        mainHandler.post(() -> {
            if (request.isCanceled() || listener == null) {
                return;
            }
            if (response.isSucceed()) {
                listener.onSucceed(what, response);
            } else {
                listener.onFailed(what, response);
            }
            listener.onFinish(what);
        });
    }

    private <T> Response<T> execute(Request<T> request) {
        InitializationConfig config = NoHttp.getInitializeConfig();
        long start = System.currentTimeMillis();
        int attempts = config.getRetry() + 1;
        Exception last = null;
        for (int i = 0; i < attempts && !request.isCanceled(); i++) {
            try {
                return executeOnce(request, config, start);
            } catch (Exception e) {
                last = e;
                Logger.e("Attempt " + (i + 1) + "/" + attempts + " failed: " + request.url(), e);
            }
        }
        if (last == null) {
            last = new IOException("Request canceled");
        }
        return new Response<>(request, -1, null, null, last, System.currentTimeMillis() - start);
    }

    private <T> Response<T> executeOnce(Request<T> request, InitializationConfig config, long start)
            throws Exception {
        String url = request.buildUrl();
        Logger.d(request.getRequestMethod() + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        request.setConnection(connection);
        try {
            connection.setConnectTimeout(config.getConnectTimeout());
            connection.setReadTimeout(config.getReadTimeout());
            connection.setRequestMethod(request.getRequestMethod().name());
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);

            // The cache and cookie stores in the config are never read here, while NoHttp uses
            // them for each request.
            Map<String, String> headers = new LinkedHashMap<>(config.getHeaders());
            headers.putAll(request.getHeaders());
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && h.getValue() != null) {
                    connection.setRequestProperty(h.getKey(), h.getValue());
                }
            }

            if (request.getRequestMethod() == RequestMethod.POST) {
                byte[] body = request.encodedParams().getBytes(StandardCharsets.UTF_8);
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=utf-8");
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] bytes = readAll(in);
            T result = request.parseResponse(bytes, charsetOf(connection.getContentType()));

            Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet()) {
                if (h.getKey() != null) {
                    responseHeaders.put(h.getKey(), h.getValue());
                }
            }
            Logger.d("Response " + code + " " + url);
            return new Response<>(request, code, Collections.unmodifiableMap(responseHeaders), result, null,
                    System.currentTimeMillis() - start);
        } finally {
            connection.disconnect();
            request.setConnection(null);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    String name = p.substring("charset=".length()).trim().replace("\"", "");
                    try {
                        if (Charset.isSupported(name)) {
                            return name;
                        }
                    } catch (IllegalArgumentException ignored) {
                        // unknown name: fall back to UTF-8
                    }
                }
            }
        }
        return "UTF-8";
    }
}
