/*
 * Shows an agreement page in a dialog whose WebView loads a URL built from the remote agreement
 * base address, the agreement type and the app and SDK details in AppConfig. The dialog is sized
 * to 360dp wide and 90% of the owner activity's display height, and its confirm button only
 * dismisses it.
 */
package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.dropbox.mfsdk.enums.AgreementType;
import com.dropbox.mfsdk.request.RemoteRequestUrl;

import app.api.AppConfig;
import app.permission.DisplayUtil;

public class AgreementDialog extends Dialog {

    private static final String TAG = "a";
    private Activity ownerActivity;
    private WebView webView;
    private AgreementType agreementType;

    /**
     * The context is cast to Activity, so it must be one; the window manager of that activity is
     * later used to size the dialog.
     */
    public AgreementDialog(@NonNull Context context, int themeResId,AgreementType agreementType) {
        super(context, themeResId);
        ownerActivity = (Activity) context;
        this.agreementType = agreementType;
    }

    public AgreementDialog(@NonNull Context context,AgreementType agreementType) {
        // The theme is looked up by the style name "AgreementDialog" at run time; if no such style
        // exists, getIdentifier returns 0.
        this(context, context.getResources().getIdentifier("AgreementDialog","style",context.getPackageName()),agreementType);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getContext().getResources();
        String pkName = getContext().getPackageName();
        // The layout and the view ids are resolved by name through getIdentifier, so the resources
        // must exist under exactly these names in the host package.
        View contentView = LayoutInflater.from(getContext()).inflate(res.getIdentifier("mf_dialog_agreement", "layout", pkName), null);
        setContentView(contentView);
        Display defaultDisplay = ownerActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);
        Window window = getWindow();
        if (window != null) {
            // The width is fixed in dp and the height follows the display; on a display 2000 px
            // tall, the height is (int)(2000 * 0.9) = 1800 px.
            window.setLayout(DisplayUtil.dpToPx(getContext(),360f), (int) (size.y * 0.9));

        }
        webView = contentView.findViewById(res.getIdentifier("web_content", "id", pkName));
        Button btnConfirm = contentView.findViewById(res.getIdentifier("btn_confirm", "id", pkName));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The agreement type becomes a path segment through its string form, followed by the app
        // id, SDK version and app version as query parameters.
        String url = RemoteRequestUrl.agreement()+"/"+agreementType+"?app_id="+ AppConfig.appId+"&v_sdk="+ AppConfig.sdkVersion+"&v_app="+ AppConfig.appVersion;
        webView.loadUrl(url);
    }

}
