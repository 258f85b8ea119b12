/*
 * Configures a WebView with JavaScript, zoom, DOM storage, file access and multiple windows. Its
 * client keeps http and https loads inside the view and hands other schemes to outside activities.
 * Its chrome client opens popups as child MFWebViews and answers file chooser requests by asking
 * for media permission and then starting PickMediaActivity with request code 9001. The hosting
 * activity passes the picked URI back through the static pendingFileCallback, which
 * MFActivity.handleMediaPickResult answers and clears. Because that field is static, only one
 * chooser request can be pending across all instances.
 */
package com.dropbox.mfsdk.view;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.mfsdk.base.MF;

import java.net.URISyntaxException;

import app.permission.AndroidUtils;
import app.permission.Logger;

public class MFWebView extends WebView {

    private static final String TAG = WebView.class.getSimpleName();
    private Activity activity;
    /**
     * Holds the page's unanswered file chooser callback until the picker result or a permission
     * denial answers it with a URI array or null.
     */
    public static ValueCallback<Uri[]> pendingFileCallback;


    public MFWebView(Context context) {
        super(context);

        // The context is cast to Activity because the permission dialog and startActivityForResult
        // need one.
        activity = (Activity) context;
        configureSettings();
    }

    private void requestMediaPermission() {

        String[] permissions;
        // Below API 33 (TIRAMISU) the external storage read and write permissions are requested;
        // from 33 on, READ_MEDIA_IMAGES is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        MF.requestPermissionsWithDialog(activity, new MF.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(activity,PickMediaActivity.class);
                // The result returns to the host activity's onActivityResult, which must route
                // code 9001 to the pending callback, as MFActivity does.
                activity.startActivityForResult(intent,9001);
            }

            @Override
            public void onPermissionDenied() {
                // On denial the chooser is answered with null, so the page can ask again.
                answerNoFile();
                activity.runOnUiThread(() -> Toast.makeText(activity,AndroidUtils.getStringResourceByName(activity, "permission_denied_toast"),Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onAlwaysDeniedAndCancel() {
                answerNoFile();
                activity.runOnUiThread(() -> Toast.makeText(activity,AndroidUtils.getStringResourceByName(activity, "permission_denied_toast"),Toast.LENGTH_SHORT).show());
            }
        },"mf_media_permission_explain","mf_media_permission_explain",permissions);
    }

    /**
     * Does nothing when no request is pending, so it is harmless to call more than once.
     */
    private static void answerNoFile() {
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
            pendingFileCallback = null;
        }
    }

    private void configureSettings() {
        // The page starts at 100% scale.
        this.setInitialScale(100);
        this.setWebChromeClient(new MFWebChromeClient());
        this.setWebViewClient(new MFWebViewClient());
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setBuiltInZoomControls(true);  //设置显示缩放按钮
        this.getSettings().setSupportZoom(true);  //支持缩放
        this.getSettings().setUseWideViewPort(true);  //扩大比例的缩放
        // Together with the next setting, this makes the WebView call onCreateWindow for pages
        // that open new windows.
        this.getSettings().setSupportMultipleWindows(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setLoadsImagesAutomatically(true);
        this.getSettings().setLightTouchEnabled(true);

        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setLoadWithOverviewMode(true);
    }



    public MFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        configureSettings();

    }


    public class MFWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            // Network images are unblocked once each page finishes loading.
            MFWebView.this.getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);
            if (url.contains("notice/detail")){
                url.split("noticeID=");
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // Returning false lets this WebView load the URL itself.
                return false;
            }
            if (url.startsWith("sms")) {
                Intent smsinfointent = new Intent(Intent.ACTION_VIEW);
                smsinfointent.setDataAndType(Uri.parse(url), "vnd.android-dir/mms-sms");
                // A new-task flag is set because the view's context may not be an activity.
                smsinfointent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    view.getContext().startActivity(smsinfointent);
                } catch (ActivityNotFoundException e) {
                    Logger.info(TAG, e.getMessage());
                }
                return true;
            }
            else if(url.startsWith("https://web-pay.line.me")){
                Intent smsinfointent = new Intent(Intent.ACTION_VIEW);
                smsinfointent.setData(Uri.parse(url));
                smsinfointent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(smsinfointent);
                return true;
            }
            else if (url.startsWith("intent://")){
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // The scheme's intent is limited to activities that accept BROWSABLE, and it
                    // resolves through normal matching instead of any component or selector the
                    // URI names.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    getContext().startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    // A malformed intent URI, or one no installed app takes, is only logged; the
                    // load is still consumed.
                    Logger.info(TAG,e.getMessage());
                }
                return true;
            }
            else {
                // Every other scheme is offered to any app that views it. If none exists, the
                // failure is logged, and the load is still consumed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.info(TAG, e.getMessage());
                }
                return true;
            }
        }


    }

    public class MFWebChromeClient extends WebChromeClient {

        /**
         * Tracks only the most recent popup, so it is the only one onCloseWindow can close.
         */
        public WebView childWebView = null;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onCloseWindow(WebView window) {

            if (childWebView != null) {
                // The popup is hidden, removed from this view, destroyed and forgotten, in that
                // order.
                childWebView.setVisibility(GONE);
                MFWebView.this.removeView(childWebView);
                childWebView.destroy();
                childWebView = null;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newawebview = new MFWebView(MFWebView.this.getContext());
            // 把它放到布局
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // The popup fills the view that asked for it. Handing it through the transport and
            // sending the message lets the page load into it.
            view.addView(newawebview, params);
            childWebView = newawebview;
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newawebview);
            resultMsg.sendToTarget();
            return true;
        }
        @Override
        public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams
        ) {
            // 保存回调，在 Activity 中接收结果时使用
            if (MFWebView.pendingFileCallback != null) {
                // A previous unanswered request is answered with null before it is replaced,
                // because the WebView needs each callback answered.
                MFWebView.pendingFileCallback.onReceiveValue(null);
            }
            MFWebView.pendingFileCallback = filePathCallback;
            requestMediaPermission();

            // Returning true means this client handles the request; the answer comes later through
            // pendingFileCallback.
            return true;
        }
    }

}
