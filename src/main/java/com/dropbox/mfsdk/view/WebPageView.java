/*
 * Shows a web page full size, with a back button that finishes the hosting activity. The
 * three-argument constructor stores the url and the activity and then calls loadPage. The
 * one-argument constructor leaves url as "" and does not load anything. loadPage inflates the
 * frame into this view, puts an MFWebView beneath the layout's own children, sets a WebViewClient
 * whose overrides all defer to the default behaviour, and loads the url.
 */
package com.dropbox.mfsdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class WebPageView extends FrameLayout {

    private MFActivity activity;
    private String url="";

    public WebPageView(Context context) {
        super(context);
    }
    @SuppressLint("NewApi")
    public void loadPage(){
        Resources resources = getContext().getResources();
        String pkgName = getContext().getPackageName();
        // With this view passed as the root, inflate returns this view, which is why the
        // FrameLayout cast holds.
        FrameLayout view = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web","layout",pkgName), this);

        WebView mWebView = new MFWebView(getContext());
        // Index 0 draws the web view beneath the layout's other children, so the back button stays
        // on top.
        view.addView(mWebView,0);

        view.findViewById(resources.getIdentifier("back","id",pkgName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // Because a client is set and shouldOverrideUrlLoading returns the default result, links
        // load inside this web view instead of opening an external browser.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        mWebView.loadUrl(url);
    }

    public WebPageView(Context context,MFActivity activity,String url) {
        this(context);
        // Both fields are assigned before loadPage, because it reads the url and wires the back
        // button to the activity.
        this.url=url;
        this.activity=activity;
        loadPage();
    }
}
