/*
 * Hosts a payment web page inside an MFActivity and turns the page's JavaScript calls into
 * outcomes: success, failure, opening an external browser, or handing off to Google Play billing
 * through GPBridgeActivity. The constructor stores the activity, url and sku, then init builds the
 * WebView and loads the url. Every exit path finishes the activity, and the success and failure
 * paths also report to MF.mfContext.listener.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.google.GPBridgeActivity;

public class WebPayLayout extends FrameLayout {

    private Context context;
    private Resources resources;
    private String packageName;
    private FrameLayout contentLayout;
    private MFWebView webView;
    private MFActivity activity;
    private String url;
    private String sku;

    public WebPayLayout(Context context,MFActivity activity,String url,String sku) {
        super(context);
        this.context=context;
        this.activity=activity;
        this.url=url;
        this.sku=sku;
        init();
    }


    public void init() {
        resources = getContext().getResources();
        packageName = getContext().getPackageName();
        // Inflating with this as the root attaches mf_view_web and returns this layout, so
        // contentLayout is this view.
        contentLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);
        webView = new MFWebView(getContext());
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Index 0 places the WebView below the inflated children, so the layout's back button is
        // drawn on top of it.
        contentLayout.addView(webView, 0);
        contentLayout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the back button is reported as a failure with code 3008.
                activity.finish();
                MF.mfContext.listener.onFailed(3, 3008, "fail");
            }
        });
        // The page calls these methods as window.Morefun followed by the method name. Only the
        // @JavascriptInterface methods are exposed, and they run on a WebView thread rather than
        // the main thread.
        webView.addJavascriptInterface(new JsBridge(), "Morefun");
        webView.loadUrl(url);
    }

    private class JsBridge {

        @JavascriptInterface
        public void onClose(String data) {
            MF.mfContext.listener.onSuccess(3,"success");
            activity.finish();
        }

        @JavascriptInterface
        public void onActivateBrowser(String data) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves only the action, category and URI, so the
            // system picks an app that handles the link.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setData(Uri.parse(data));
            context.startActivity(intent);
            activity.finish();
        }

        @JavascriptInterface
        public void onCallGooglePay(String data) {
            Intent intent = new Intent(context, GPBridgeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The sku comes from the constructor; the page supplies only extInfo.
            intent.putExtra("sku",sku);
            intent.putExtra("extInfo",data);
            context.startActivity(intent);
            activity.finish();
        }


        @JavascriptInterface
        public void onPayError(String data) {
            MF.mfContext.listener.onFailed(3,3006,"failed");
            activity.finish();
        }

    }
}
