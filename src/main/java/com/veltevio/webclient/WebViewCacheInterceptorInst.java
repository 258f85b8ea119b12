/*
 * Holds the single process-wide WebViewCacheInterceptor and forwards page loads and request
 * interception to it. Callers get the object through getInstance and pass a Builder to init. Every
 * forwarding method reads the field and checks it for null first, so a call made before init falls
 * back to a plain WebView load or a null response.
 */
package com.veltevio.webclient;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * The one interceptor of the process. Until init is called it intercepts nothing and loadUrl only
 * loads the page.
 */
public class WebViewCacheInterceptorInst {
    private static WebViewCacheInterceptorInst instance;
    /**
     * Volatile so that an interceptor set by init on one thread is seen by calls made on other
     * threads. It stays null until init receives a non-null builder.
     */
    private volatile WebViewCacheInterceptor mInterceptor;

    public static synchronized WebViewCacheInterceptorInst getInstance() {
        if (instance == null) {
            instance = new WebViewCacheInterceptorInst();
        }
        return instance;
    }

    // Each call replaces the interceptor built before.
    public void init(WebViewCacheInterceptor.Builder builder) {
        // A null builder leaves the current interceptor in place, or leaves none if init has not
        // run before.
        if (builder != null) {
            mInterceptor = builder.build();
        }
    }

    public void initAssetsData() {
        if (mInterceptor != null) {
            mInterceptor.initAssetsData();
        }
    }

    public void loadUrl(WebView webView, String url) {
        if (mInterceptor != null) {
            mInterceptor.loadUrl(webView, url);
        } else {
            webView.loadUrl(url);
        }
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // Null means no response is supplied for this request.
        return mInterceptor == null ? null : mInterceptor.interceptRequest(request);
    }

    public WebResourceResponse interceptRequest(String url) {
        return mInterceptor == null ? null : mInterceptor.interceptRequest(url);
    }
}
