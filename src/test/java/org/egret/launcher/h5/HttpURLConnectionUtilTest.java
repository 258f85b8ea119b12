/*
 * Tests HttpURLConnectionUtil.downloadImage against a local HttpServer that can serve an image,
 * answer 404 or break off mid-body. download starts one call and pumps the main looper until
 * either callback arrives, returning the Uri or the string fail. The test checks the FileProvider
 * Uri and the stored bytes, the failures for a bad URL and a 404, and that an interrupted download
 * leaves nothing a later one would reuse.
 */
package org.egret.launcher.h5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class HttpURLConnectionUtilTest {
    /**
     * A short fixed body; the test only compares bytes.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private static Object download(Activity activity, String url) {
        // Copy-on-write because the callback may run on another thread than the one polling it.
        List<Object> results = new CopyOnWriteArrayList<>();
        HttpURLConnectionUtil.downloadImage(activity, url, new IDownloadCallback() {
            @Override
            public void onSuccess(Uri data) {
                results.add(data);
            }

            @Override
            public void onFail() {
                results.add("fail");
            }
        });
        Sdk.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void downloadImageGivesAFileProviderUriOfTheFileUnderShareImages() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        AtomicInteger cuts = new AtomicInteger();
        server.createContext("/", exchange -> {
            // cuts makes only the first /cut/ request break off; later ones are served whole.
            if (exchange.getRequestURI().getPath().startsWith("/cut/") && cuts.getAndIncrement() == 0) {
                // The first answer breaks off after part of the image.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(IMAGE, 0, 3);
                exchange.getResponseBody().flush();
                // Throwing from the handler makes HttpServer close the exchange, cutting the body
                // after three bytes.
                throw new IOException("connection lost");
            }
            boolean found = !exchange.getRequestURI().getPath().startsWith("/gone");
            // Paths under /gone get 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? IMAGE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? IMAGE : new byte[0]);
            }
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A URL whose file name (the first 4 Base64 characters of its md5) holds a "/" inside.
            String url = base + "/img/share.png";
            // Adds v=0, 1, ... until characters 1 to 3 of getMd5(url) contain a slash, so the
            // stored file name comes from an md5 holding one.
            for (int v = 0; !HttpURLConnectionUtil.getMd5(url).substring(1, 4).contains("/"); v++) {
                url = base + "/img/share.png?v=" + v;
            }
            Uri uri = (Uri) download(activity, url);
            assertEquals("content", uri.getScheme());
            assertEquals("com.veltevio.h5.FileProvider", uri.getAuthority());
            assertEquals("share_images", uri.getPathSegments().get(0));
            // The stored file is found from the Uri's last segment under files/share_images.
            File file = new File(new File(activity.getFilesDir(), "share_images"), uri.getLastPathSegment());
            assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));

            // An unparseable URL and a 404 both end in onFail without a Uri.
            assertEquals("fail", download(activity, "not a url"));
            assertEquals("fail", download(activity, base + "/gone.png"));

            // A download that broke off leaves no file behind: the next one fetches the whole image.
            assertEquals("fail", download(activity, base + "/cut/share.png"));
            // The retry is served whole, and the stored bytes match the full image.
            uri = (Uri) download(activity, base + "/cut/share.png");
            file = new File(new File(activity.getFilesDir(), "share_images"), uri.getLastPathSegment());
            assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }
}
