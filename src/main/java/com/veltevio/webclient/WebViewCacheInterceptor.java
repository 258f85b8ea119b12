/*
 * Sits behind a WebView client's request hook. intercept filters requests by method, scheme and
 * extension, then tries openAsset, openCached and download in that order, and wraps the first
 * stream found in a 200 response. Assets are known only after initAssetsData lists them; until
 * then every request skips the assets step. The cache folder holds one file per URL, named by the
 * URL's MD5 and its extension, and trimCache keeps it under the size limit after each stored
 * download. The Builder fixes every setting, and the asset list is the only state that changes
 * afterwards.
 */
package com.veltevio.webclient;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.veltevio.webclient.config.MyCacheExtensionConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves the game's files from the app instead of the network. Only http(s) GET requests whose
 * extension is listed in the extension config are taken (the caller picks the host, as
 * WebViewLoader does); every other request gets null and goes to the network untouched. A taken
 * request is answered from the assets dir if the file is there, else from the cache folder, else
 * it is downloaded, kept in the cache folder and served. A download that fails or does not answer
 * 200 gives null, so the WebView fetches it itself and sees the error.
 */
public class WebViewCacheInterceptor {
    private static final String TAG = "WebViewCacheInterceptor";
    // Request headers not passed on: the interceptor always fetches the whole, plain file.
    private static final Set<String> SKIPPED_HEADERS = new HashSet<>(Arrays.asList(
            "range", "if-none-match", "if-modified-since", "accept-encoding"));

    private final Context mContext;
    private final File mCacheDir;
    /**
     * Upper bound in bytes for the cache folder. It is checked only after a download is stored.
     */
    private final long mCacheSize;
    /**
     * Seconds. download multiplies them by 1000 for HttpURLConnection, where 0 means no timeout.
     */
    private final long mConnectTimeoutSecond;
    private final long mReadTimeoutSecond;
    private final CacheType mCacheType;
    private final String mAssetsDir;
    /**
     * Chooses between exact and suffix matching in openAsset.
     */
    private final boolean mAssetsSuffixMod;
    private final MyCacheExtensionConfig mExtensionConfig;
    private final boolean mDebug;

    // Paths of the files under the assets dir, relative to it.
    private volatile Set<String> mAssetFiles = Collections.emptySet();

    private WebViewCacheInterceptor(Builder builder) {
        mContext = builder.context;
        mCacheDir = builder.cachePath;
        mCacheSize = builder.cacheSize;
        mConnectTimeoutSecond = builder.connectTimeoutSecond;
        mReadTimeoutSecond = builder.readTimeoutSecond;
        mCacheType = builder.cacheType;
        mAssetsDir = builder.assetsDir;
        mAssetsSuffixMod = builder.assetsSuffixMod;
        mExtensionConfig = builder.extensionConfig;
        mDebug = builder.debug;
    }

    /**
     * Lists the assets dir once, so a request only opens assets that exist.
     */
    public void initAssetsData() {
        // Built in a fresh set and published with one write to the volatile field, so a request
        // running meanwhile sees either the old set or the whole new one. Calling this again
        // rescans.
        Set<String> files = new HashSet<>();
        // Starting relative at "" keeps top-level names bare. For example, with assets dir "game",
        // the file "game/res/a.png" is recorded as "res/a.png".
        listAssets(mAssetsDir, "", files);
        mAssetFiles = files;
        log("assets: " + files.size());
    }

    private void listAssets(String dir, String relative, Set<String> out) {
        String[] names;
        try {
            // An unreadable dir is skipped silently, and its files are then served from the cache
            // or the network.
            names = mContext.getAssets().list(dir);
        } catch (IOException e) {
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            // child is the full asset path used to list and open; childRelative is the key that
            // requests are matched against.
            String child = TextUtils.isEmpty(dir) ? name : dir + "/" + name;
            String childRelative = TextUtils.isEmpty(relative) ? name : relative + "/" + name;
            String[] sub;
            try {
                sub = mContext.getAssets().list(child);
            } catch (IOException e) {
                sub = null;
            }
            // A file lists as empty.
            if (sub == null || sub.length == 0) {
                // An empty directory also lists as empty, so it is recorded like a file. Opening
                // it later fails, and the request falls through to the cache.
                out.add(childRelative);
            } else {
                listAssets(child, childRelative, out);
            }
        }
    }

    public void loadUrl(WebView webView, String url) {
        // A plain pass-through. Interception happens only where the WebView's client hands
        // requests to interceptRequest.
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // Only GET is taken. Other methods go to the network, since a WebResourceRequest carries
        // no body to resend.
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        // On a download, the page's own headers are sent along, minus SKIPPED_HEADERS.
        return intercept(request.getUrl().toString(), request.getRequestHeaders());
    }

    public WebResourceResponse interceptRequest(String url) {
        // This form has no method or headers, so a download made from it sends none of the page's
        // headers.
        return intercept(url, null);
    }

    private WebResourceResponse intercept(String url, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // data:, file: and blob: URLs return here, and so does a URL without a scheme, whose null
        // matches neither string.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        // Uses the path only, so the query is ignored. For example, "/a/b.JS?v=3" gives "js".
        String extension = extensionOf(uri.getPath());
        if (!mExtensionConfig.canCache(extension)) {
            return null;
        }
        // The asset lookup uses only the path, so the same file is served for any host or query.
        // The cache key, by contrast, is the full URL, query included.
        InputStream in = openAsset(uri.getPath());
        if (in == null) {
            in = openCached(url, extension);
        }
        if (in == null) {
            in = download(url, extension, headers);
        }
        if (in == null) {
            return null;
        }
        String mimeType = mimeTypeOf(extension);
        // Text-like types get UTF-8 and others get null. For example, "js" maps to a javascript
        // type and gets UTF-8, while "png" gets null.
        String encoding = mimeType.startsWith("text/") || mimeType.contains("javascript") || mimeType.contains("json")
                ? "UTF-8" : null;
        Map<String, String> responseHeaders = new HashMap<>();
        // Every served file is marked readable from any origin, so a page on another host may
        // fetch it by script without a CORS error.
        responseHeaders.put("Access-Control-Allow-Origin", "*");
        // Status is always 200, whichever of the three sources answered.
        return new WebResourceResponse(mimeType, encoding, 200, "OK", responseHeaders, in);
    }

    /**
     * In suffix mode the asset is the longest tail of the URL path that names a listed file, so
     * "/game/v2/res/a.png" finds "res/a.png"; otherwise the whole path must name it.
     */
    private InputStream openAsset(String path) {
        // The set is empty until initAssetsData has run.
        if (path == null || mAssetFiles.isEmpty()) {
            return null;
        }
        // After the leading slash is dropped, each failed lookup cuts off the first segment:
        // "game/v2/res/a.png", then "v2/res/a.png", then "res/a.png". When a name has no slash
        // left, the loop ends.
        String candidate = path.startsWith("/") ? path.substring(1) : path;
        String found = null;
        if (mAssetsSuffixMod) {
            while (found == null) {
                if (mAssetFiles.contains(candidate)) {
                    found = candidate;
                } else {
                    int slash = candidate.indexOf('/');
                    if (slash < 0) {
                        break;
                    }
                    candidate = candidate.substring(slash + 1);
                }
            }
        } else if (mAssetFiles.contains(candidate)) {
            found = candidate;
        }
        if (found == null) {
            return null;
        }
        try {
            // The listed key is relative to mAssetsDir, so the dir is put back in front to open
            // the file.
            InputStream in = mContext.getAssets().open(TextUtils.isEmpty(mAssetsDir) ? found : mAssetsDir + "/" + found);
            log("assets: " + found);
            return in;
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream openCached(String url, String extension) {
        File file = cacheFile(url, extension);
        // false both for a missing file and for a directory of the same name.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            // Last use decides which files go first when the folder is over its size.
            //noinspection ResultOfMethodCallIgnored
            file.setLastModified(System.currentTimeMillis());
            log("cache: " + url);
            return in;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fetches the URL here rather than letting the WebView do it, so the body can be kept. The
     * body is copied into memory or into the cache file before the finally block disconnects.
     */
    private InputStream download(String url, String extension, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Seconds to milliseconds; the default 20 gives 20000.
            conn.setConnectTimeout((int) (mConnectTimeoutSecond * 1000));
            conn.setReadTimeout((int) (mReadTimeoutSecond * 1000));
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Compared in lower case, since header names may arrive in any case.
                    if (!SKIPPED_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // Any status other than 200, including 206 or 304, returns null, so the WebView
            // repeats the request itself. HttpURLConnection has already followed same-protocol
            // redirects by this point.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log("http " + conn.getResponseCode() + ": " + url);
                return null;
            }
            InputStream body = conn.getInputStream();
            // In NORMAL mode with a no-store or no-cache answer, the body is read whole into
            // memory and served without touching the cache folder, so the next request downloads
            // it again.
            if (mCacheType != CacheType.FORCE && !mayStore(conn)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                copy(body, bytes);
                return new ByteArrayInputStream(bytes.toByteArray());
            }
            // Stored first and then reopened from disk, so the WebView reads the very file that
            // was kept.
            File file = store(body, cacheFile(url, extension));
            log("download: " + url);
            return new FileInputStream(file);
        } catch (IOException e) {
            log("download failed: " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static boolean mayStore(HttpURLConnection conn) {
        // String.valueOf turns a missing header into "null", which contains neither directive. So
        // a response without these headers may be stored.
        String cacheControl = String.valueOf(conn.getHeaderField("Cache-Control")).toLowerCase(Locale.ROOT);
        String pragma = String.valueOf(conn.getHeaderField("Pragma")).toLowerCase(Locale.ROOT);
        return !cacheControl.contains("no-store") && !cacheControl.contains("no-cache") && !pragma.contains("no-cache");
    }

    /**
     * Written to a file of its own first, so a half download is never served.
     */
    private File store(InputStream body, File file) throws IOException {
        //noinspection ResultOfMethodCallIgnored
        mCacheDir.mkdirs();
        // The temp file sits in the cache folder itself, so the rename stays within one folder.
        File temp = File.createTempFile("download", ".tmp", mCacheDir);
        // try-with-resources closes the file even when the copy throws.
        try (OutputStream out = new FileOutputStream(temp)) {
            copy(body, out);
        }
        // A failed rename drops the temp file and throws; download catches that and returns null.
        if (!temp.renameTo(file)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw new IOException("cannot keep " + file);
        }
        // Runs after the rename, so the new file counts toward the total. Its fresh modification
        // time puts it last in line for deletion.
        trimCache();
        return file;
    }

    /**
     * Removes the least recently used files until the folder fits the cache size.
     */
    private synchronized void trimCache() {
        File[] files = mCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= mCacheSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest modification time first, and openCached refreshes it on each hit, so this
                // is least-recently-used order. With the default limit of 104857600 and a total of
                // 120 MiB, files go from the oldest until the total is at most 100 MiB.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= mCacheSize) {
                break;
            }
            long length = f.length();
            // A file that cannot be deleted keeps its size in the total, and the loop moves on to
            // newer files.
            if (f.delete()) {
                total -= length;
            }
        }
    }

    private File cacheFile(String url, String extension) {
        // The same URL always maps to the same file, and URLs that differ only in their query get
        // different files. An example name is 32 hex characters followed by ".png".
        return new File(mCacheDir, md5(url) + "." + extension);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // The input is closed here after a full read; closing the output is left to the caller.
        in.close();
    }

    private static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        // Only the last segment counts, so a dot in a folder name is ignored. For example,
        // "/v1.2/data" gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeTypeOf(String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Extensions that MimeTypeMap does not know are served as generic binary.
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    private static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte. %02x prints a byte's unsigned value, so -1
                // becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Fallback name used if MD5 or UTF-8 is unavailable. It may be negative, giving a name
            // such as "-123.png".
            return String.valueOf(str.hashCode());
        }
    }

    private void log(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }

    public static class Builder {
        private final Context context;
        private File cachePath;
        /**
         * 100 * 1024 * 1024 = 104857600 bytes. The product fits in int before it is widened to
         * long.
         */
        private long cacheSize = 100 * 1024 * 1024;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private CacheType cacheType = CacheType.NORMAL;
        private String assetsDir = "";
        private boolean assetsSuffixMod = false;
        private MyCacheExtensionConfig extensionConfig = new MyCacheExtensionConfig();
        private boolean debug = false;

        public Builder(Context context) {
            // Keeping the application context means the interceptor holds no activity. Both
            // contexts give the same cache dir.
            this.context = context.getApplicationContext();
            this.cachePath = new File(context.getCacheDir(), "webview_cache");
        }

        public Builder setCachePath(File cachePath) {
            // An invalid value is ignored and the current one stays. The same holds for a
            // non-positive size, negative timeouts and null arguments in the setters below.
            if (cachePath != null) {
                this.cachePath = cachePath;
            }
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            if (cacheSize > 0) {
                this.cacheSize = cacheSize;
            }
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            // 0 is accepted, which HttpURLConnection reads as no timeout.
            if (connectTimeoutSecond >= 0) {
                this.connectTimeoutSecond = connectTimeoutSecond;
            }
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            if (readTimeoutSecond >= 0) {
                this.readTimeoutSecond = readTimeoutSecond;
            }
            return this;
        }

        public Builder setCacheType(CacheType cacheType) {
            if (cacheType != null) {
                this.cacheType = cacheType;
            }
            return this;
        }

        // A path inside the app's assets; leading and trailing slashes are dropped.
        public Builder setAssetsDir(String assetsDir) {
            // For example, "/game/" becomes "game", and null or "/" becomes "", meaning the assets
            // root.
            String dir = assetsDir == null ? "" : assetsDir;
            while (dir.startsWith("/")) {
                dir = dir.substring(1);
            }
            while (dir.endsWith("/")) {
                dir = dir.substring(0, dir.length() - 1);
            }
            this.assetsDir = dir;
            return this;
        }

        public Builder isAssetsSuffixMod(boolean suffixMod) {
            this.assetsSuffixMod = suffixMod;
            return this;
        }

        public Builder setCacheExtensionConfig(MyCacheExtensionConfig config) {
            if (config != null) {
                this.extensionConfig = config;
            }
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public WebViewCacheInterceptor build() {
            // The builder's values are copied into final fields, so changing the builder
            // afterwards does not change an interceptor already built.
            return new WebViewCacheInterceptor(this);
        }
    }
}
