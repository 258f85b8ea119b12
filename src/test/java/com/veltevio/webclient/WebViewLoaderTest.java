/*
 * Exercises WebViewLoader against a local HTTP server and a zip registered as an extra asset path.
 * Tests drive the WebViewClient the loader installed through Robolectric's shadow instead of real
 * page loads. setUp builds the server, the asset package and a WebView inside a parent FrameLayout
 * before the loader, so the client read from the shadow is the loader's own. Tests call loadGame,
 * then feed requests or errors to that client and advance the main looper's clock with idle to
 * fire the loader's delayed retry and timeout. The hits map, filled by the server handler, shows
 * which downloads really went over the network.
 */
package com.veltevio.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WebViewLoaderTest {
    private HttpServer server;
    /**
     * Request counts per path, merged from the server's handler thread, hence a concurrent map; a
     * path absent from it was never fetched over HTTP.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private String base;
    private FrameLayout parent;
    private WebView webView;
    private WebViewLoader loader;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base below; the second 0 keeps
        // the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = ("file " + path).getBytes(StandardCharsets.UTF_8);
            // Any path containing missing answers 404, so tests can provoke a failed download;
            // every other path answers 200 with the word file and the path, e.g. file
            // /game/res/a.png.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The game's bundled files: an asset package with web-mobile/assets/res/logo.png.
        File zip = File.createTempFile("assets", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry sits under assets/ so that, once the zip is added as an asset path, it
            // opens as web-mobile/assets/res/logo.png through the AssetManager.
            out.putNextEntry(new ZipEntry("assets/web-mobile/assets/res/logo.png"));
            out.write("asset logo".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is reached by reflection and adds the zip to the application's
        // AssetManager.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        webView = new WebView(activity);
        // The WebView gets a parent so that onDestroy has something to remove it from, which the
        // destroy test checks.
        parent.addView(webView);
        loader = new WebViewLoader(activity, webView);
        // Read after the loader is built, so this is the client the loader set on the view.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Advances the main looper's clock by millis and runs everything then due, firing posted
     * retries and timeouts without real waiting.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void httpError(String url, int status) {
        // Only URLs ending in .html are reported as main-frame requests, so a page error and a
        // resource error reach the loader differently.
        client.onReceivedHttpError(webView, get(url, url.endsWith(".html")), new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
    }

    private static WebResourceRequest get(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Offers url to the loader as a subresource request; null means the loader leaves it to the
     * WebView, otherwise the whole body is read and decoded as UTF-8.
     */
    private String fetch(String url) throws IOException {
        WebResourceResponse response = client.shouldInterceptRequest(webView, get(url, false));
        if (response == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void loadGameServesSameHostFilesThroughTheCache() throws IOException {
        loader.loadGame(base + "/game/index.html");
        assertEquals(base + "/game/index.html", loaded());
        // A later game on another host keeps the first host's files served.
        loader.loadGame("http://other.test/game/index.html");
        assertEquals("http://other.test/game/index.html", loaded());

        assertEquals("file /game/res/a.png", fetch(base + "/game/res/a.png"));
        // The second fetch must come from the cache: the hit count below stays 1.
        assertEquals("file /game/res/a.png", fetch(base + "/game/res/a.png"));
        assertEquals("file /game/cfg.json", fetch(base + "/game/cfg.json"));
        assertEquals(1, (int) hits.get("/game/res/a.png"));
        // A bundled file is served from the asset package without any request reaching the server.
        assertEquals("asset logo", fetch(base + "/game/v2/res/logo.png"));
        assertNull(hits.get("/game/v2/res/logo.png"));

        // Other hosts, pages, scripts and failed downloads are left to the WebView.
        assertNull(fetch("http://localhost:" + server.getAddress().getPort() + "/game/res/b.png"));
        assertNull(fetch(base + "/game/main.js"));
        assertNull(fetch(base + "/game/index.html"));
        // A 404 download is not served and yields null.
        assertNull(fetch(base + "/game/missing.png"));
        // Scripts are not even requested by the loader.
        assertNull(hits.get("/game/main.js"));
    }

    @Test
    public void httpErrorAndTimeoutShowTheErrorPageAndRetry() {
        String url = base + "/game/index.html";
        loader.loadGame(url);
        // A missing image leaves the page as it is.
        httpError(base + "/game/res/missing.png", 404);
        // A resource error is not main-frame, so the page and visibility stay.
        assertEquals(url, loaded());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // A main-frame error loads about:blank and hides the view.
        httpError(url, 404);
        assertEquals("about:blank", loaded());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // 3 s later the retry loads the game url again and shows the view.
        idle(3000);
        assertEquals(url, loaded());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The retry does not finish either: after two minutes the error page, 3 s later a retry.
        idle(119_000);
        // The timeout counts from the retry at 3 s: at 122 s, 119 s after it, the page still
        // stands; at 123 s the error page appears.
        assertEquals(url, loaded());
        idle(1000);
        assertEquals("about:blank", loaded());
        idle(3000);
        assertEquals(url, loaded());

        // A finished page has no timeout.
        client.onPageFinished(webView, url);
        idle(180_000);
        assertEquals(url, loaded());
    }

    @Test
    public void onDestroyRemovesTheWebViewAndStopsPendingLoads() {
        String url = base + "/game/index.html";
        loader.loadGame(url);
        // A 500 on the page shows the error page and schedules a retry that onDestroy must cancel.
        httpError(url, 500);
        loader.onDestroy();
        assertEquals(0, parent.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Neither the retry nor the timeout runs on the destroyed view.
        idle(180_000);
        // about:blank from the error stays, proving neither the retry nor the timeout reloaded the
        // view.
        assertEquals("about:blank", loaded());
        // A second onDestroy must not throw.
        loader.onDestroy();
    }
}
