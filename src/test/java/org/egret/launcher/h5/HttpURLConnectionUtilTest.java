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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class HttpURLConnectionUtilTest {
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private static Object download(Activity activity, String url) {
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
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().startsWith("/img/");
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
            for (int v = 0; !HttpURLConnectionUtil.getMd5(url).substring(1, 4).contains("/"); v++) {
                url = base + "/img/share.png?v=" + v;
            }
            Uri uri = (Uri) download(activity, url);
            assertEquals("content", uri.getScheme());
            assertEquals("com.veltevio.h5.FileProvider", uri.getAuthority());
            assertEquals("share_images", uri.getPathSegments().get(0));
            File file = new File(new File(activity.getFilesDir(), "share_images"), uri.getLastPathSegment());
            assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));

            assertEquals("fail", download(activity, "not a url"));
            assertEquals("fail", download(activity, base + "/gone.png"));
        } finally {
            server.stop(0);
        }
    }
}
