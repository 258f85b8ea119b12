/*
 * Loads a web game into a given WebView and sends same-host page and resource loads through a
 * shared cache interceptor set up at construction. Each call to loadGame or reloadGame clears the
 * finished and error flags and starts a two-minute timeout. The first main-frame error, HTTP
 * failure, error-like title or timeout blanks and hides the view, then calls onLoadError, which by
 * default retries three seconds later. onPageFinished marks success only while no error is shown.
 * Subclasses hook in through onReloadPage, onFinishLoadPage, onLoadError and getUrl, and onDestroy
 * cancels pending callbacks and tears down the view.
 */
package com.veltevio.webclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltevio.webclient.config.MyCacheExtensionConfig;

import java.io.File;

public class WebViewLoader {
    protected WebView mWebView;
    protected Activity mContext;
    /**
     * Authority (host and port) that decides which URLs go through the interceptor; it is filled
     * from a game URL only while empty, so later loadGame calls keep the first host.
     */
    protected String mHostUrl = "";
    protected String mGameUrl = "";
    protected boolean mDebug = false;

    private final WebViewCacheInterceptorInst mInterceptor;
    /**
     * startLoad resets both flags, and at most one of them becomes true per load, because each
     * setter checks the other first.
     */
    private boolean isPageFinished = false;
    private boolean isShowErrorPage = false;
    private final int timeOutDelayMillis = 2*60*1000;   // 2 分钟加载超时时间
    /**
     * Bound to the constructing thread's looper; it carries both the load timeout and the delayed
     * retry.
     */
    private final Handler timeOutHandler = new Handler();

    public WebViewLoader(Activity activity, WebView webView) {
        mContext = activity;
        mWebView = webView;
        mInterceptor = WebViewCacheInterceptorInst.getInstance();
        // 自定义MyCacheExtensionConfig中定义了默认缓存的类型，同时可以使用addExtension和removeExtension增加或移除后缀
        MyCacheExtensionConfig config = new MyCacheExtensionConfig();
        // Game asset types are added to the cache extensions, while js and bin are removed from
        // them.
        config.addExtension("json").addExtension("atlas").addExtension("mp3").addExtension("ogg").addExtension("wav").addExtension("ico").addExtension("pkm");
        config.removeExtension("js").removeExtension("bin");

        // The cache lives in the "remote" folder under the app cache dir, capped at 1024*1024*512
        // = 536,870,912 bytes (512 MiB); mDebug still holds its initial false here, so the cache
        // type resolves to FORCE.
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(mContext);
        //noinspection ResultOfMethodCallIgnored
        builder.setCachePath(new File(mContext.getCacheDir(), "remote"))
                .setCacheSize(1024 * 1024 * 512)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(30)
                .setCacheType(mDebug ? CacheType.NORMAL : CacheType.FORCE)         // NORMAL 是正常模式， FORCE是强制模式
                .setAssetsDir("web-mobile/assets")
                .isAssetsSuffixMod(true)
                .setCacheExtensionConfig(config)
                .setDebug(mDebug)
        ;
        // The interceptor is initialised and its asset data prepared before constructor() installs
        // the WebView callbacks that call into it.
        mInterceptor.init(builder);
        mInterceptor.initAssetsData();
        constructor();
    }

    protected void constructor() {
        initWebView();
        WebView.setWebContentsDebuggingEnabled(mDebug); // 打开调试开关
    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    protected void onLoadError(int error) {
        // Default recovery retries after 3000 ms; tryLoadGameWhenError skips the retry if a newer
        // load has already cleared the error flag.
        timeOutHandler.postDelayed(this::tryLoadGameWhenError, 3000);
    }

    public void loadGame(String url) {
        mGameUrl = url;
        if (TextUtils.isEmpty(mHostUrl)) {
            Uri uri = Uri.parse(mGameUrl);
            mHostUrl = uri.getAuthority();
        }

        startLoad();
    }

    public void reloadGame() {
        // The subclass hook runs before the flags are reset and the URL is loaded again.
        onReloadPage();

        startLoad();
    }

    public void tryLoadGameWhenError() {
        if (!isShowErrorPage) return;

        reloadGame();
    }

    protected String getUrl() {
        return mGameUrl;
    }

    @SuppressWarnings("unused")
    protected void onReloadPage() {}

    private void startLoad() {
        isShowErrorPage = false;
        isPageFinished = false;
        // Removing before posting keeps a single pending timeout, so each load or retry gets a
        // fresh 120,000 ms (2*60*1000) window.
        timeOutHandler.removeCallbacks(timeOutRunnable);
        timeOutHandler.postDelayed(timeOutRunnable, timeOutDelayMillis);
        // Shows the view again after showErrorPage hid it.
        mWebView.setVisibility(View.VISIBLE);
        mInterceptor.loadUrl(mWebView, getUrl());
    }
    @SuppressWarnings("unused")
    protected void onFinishLoadPage() {}

    private void showErrorPage(int error) {
        // Ignored once the page has finished or an error is already shown, so several failures in
        // one load blank the page and reach onLoadError only once.
        if (isPageFinished) return;
        if (isShowErrorPage) return;

        isShowErrorPage = true;
        // Loading about:blank fires onPageFinished, which does nothing because isShowErrorPage is
        // already set.
        mWebView.loadUrl("about:blank");
        mWebView.setVisibility(View.INVISIBLE);

        onLoadError(error);
    }

    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPageFinished && !isShowErrorPage) {
                // The code passed here reaches onLoadError as the error value.
                showErrorPage(800408);
            }
            // Also drops any other queued copy of this timeout.
            timeOutHandler.removeCallbacks(this);
        }
    };

    private boolean _isSameHost(String url) {
        Uri uri = Uri.parse(url);
        return mHostUrl.equals(uri.getAuthority());
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        // 设置allowFileAccessFromFileURLs判断file协议的url是否可以访问其他的源
        settings.setAllowFileAccessFromFileURLs(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("UnusedReturnValue")
            private boolean _shouldOverrideUrlLoading(WebView webView, String url) {
                // Same-host navigations are loaded again through the interceptor and consumed;
                // other hosts fall back to default handling.
                if (_isSameHost(url)) {
                    mInterceptor.loadUrl(mWebView, url);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (_shouldOverrideUrlLoading(view, request.getUrl().toString())) return true;
                return super.shouldOverrideUrlLoading(view, request);
            }

            @TargetApi(24)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only same-host requests are answered by the interceptor; the rest load normally.
                if (_isSameHost(url)) {
                    return mInterceptor.interceptRequest(request);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Acts once per load; later finishes are ignored until startLoad clears the flag.
                if (isPageFinished) return;

                if (!isShowErrorPage) {
                    isPageFinished = true;
                    mWebView.setVisibility(View.VISIBLE);
                    onFinishLoadPage();
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored; only the main document triggers the error
                // page.
                if (request.isForMainFrame()) {
                    showErrorPage(error.getErrorCode());
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On API 23 and up the WebResourceRequest overload handles errors, so this one
                // acts only on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
                showErrorPage(errorCode);
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                // As with onReceivedError, only the main page counts; any status other than 0 or
                // 200 there is a failure.
                if (request.isForMainFrame() && 0 != statusCode && 200 != statusCode) {
                    showErrorPage(statusCode);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The HTTP error callback is marked for API 23, so older versions check the page
                // title for common error words instead and pass code 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
                if (title.contains("403") || title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("Forbidden")
                        || title.contains("找不到网页") || title.contains("网页无法打开")) {
                    showErrorPage(0);
                }
            }
        });
    }

    // 在activity onDestroy调用: WebView 销毁需要从父容器中删除 WebView
    public void onDestroy() {
        // Clearing every callback cancels both the timeout and any pending retry, which would
        // otherwise reach the WebView after it is destroyed and set to null.
        timeOutHandler.removeCallbacksAndMessages(null);
        if (null != mWebView) {
            // Empties the content and history before the view is detached from its parent and
            // destroyed.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();

            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }
}
