/*
 * Floating panel that inflates a layout into itself, loads a URL into the embedded MFWebView, and
 * closes by passing its close button to the activity's back handling. The layout and view ids are
 * looked up by name with getIdentifier against the activity's package, so resources with those
 * names must exist.
 */
package webui;

import android.content.res.Resources;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dropbox.mfsdk.view.MFActivity;
import com.dropbox.mfsdk.view.MFWebView;

public class FloatWebView extends FrameLayout {

    private FrameLayout container;
    private String packageName;
    private Resources resources;
    private LinearLayout closeButton;
    private MFWebView webView;
    private String url;
    private MFActivity activity;

    /**
     * Calls only the default handler, which cancels the page load on any SSL error.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    };

    public FloatWebView(MFActivity activity, String url) {
        super(activity);
        this.activity = activity;
        this.url = url;
        setup();
    }

    public void setup() {
        resources = activity.getResources();
        packageName = activity.getPackageName();
        int webId = resources.getIdentifier("web", "id", packageName);
        int closeId = resources.getIdentifier("mf_close", "id", packageName);
        // Inflating with this view as root attaches the layout and returns this view, so container
        // is the FloatWebView itself. setup runs from the constructor, and each extra call would
        // add another copy of the layout.
        container = (FrameLayout) LayoutInflater.from(activity).inflate(resources.getIdentifier("mf_floaview_web", "layout", packageName), this);
        webView = (MFWebView) container.findViewById(webId);
        webView.setWebViewClient(webViewClient);
        closeButton = (LinearLayout) container.findViewById(closeId);
        webView.loadUrl(url);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close is handled as a back press, so the activity decides how the panel is
                // dismissed.
                activity.onBackPressed();
            }
        });
    }
}
