/*
 * Fills a LoadingDialog with a notice that has one confirm button. initView first rewrites the
 * host window's attributes: application type, RGBA_8888 format, not-touch-modal and centered. It
 * then inflates the layout and shows GlobalConfig.content when it is non-empty. The button opens
 * GlobalConfig.href, when set, through a VIEW intent. When GlobalConfig.force is "off", it also
 * dismisses the host and reports the stored message with code 1.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.GlobalConfig;

import com.dropbox.mfsdk.base.MF;

public class NoticeView extends RelativeLayout implements View.OnClickListener {

    private Context context;
    private LoadingDialog host;
    private String message;
    private Resources resources;
    private String packageName;
    private int sureButtonId;
    private View noticeView;
    private TextView noticeText;

    public NoticeView(Context context, LoadingDialog host, String message) {
        super(context);
        this.context = context;
        this.host = host;
        this.message = message;
        initView();
    }

    private void initView() {
        resources = context.getResources();
        packageName = context.getPackageName();
        assert (host.getWindow() != null);
        WindowManager.LayoutParams params = host.getWindow().getAttributes();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // Assigning replaces every flag already on the window instead of adding to them.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.CENTER;
        host.getWindow().setAttributes(params);
        sureButtonId = resources.getIdentifier("notice_suer", "id", packageName);
        noticeView = LayoutInflater.from(context).inflate(resources.getIdentifier("floawind_notice", "layout", packageName), this);
        int noticeTextId = resources.getIdentifier("modle_notice", "id", packageName);
        noticeText = (TextView) noticeView.findViewById(noticeTextId);
        // With empty content, the layout's default notice text stays.
        if (! GlobalConfig.content.equals("")) {
            noticeText.setText(GlobalConfig.content);
        }
        noticeView.findViewById(sureButtonId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The two steps are independent. With an href set and force not "off", the link opens but
        // the notice stays up, so the button can be pressed again.
        if(!GlobalConfig.href.isEmpty()){
            Intent intent=new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri contentUrl = Uri.parse(GlobalConfig.href);
            intent.setData(contentUrl);
            this.context.startActivity(intent);
        }
        if(GlobalConfig.force.equals("off")){
            host.dismiss();
            // The message passed in at construction is what gets handed back here.
            MF.mfContext.listener.onSuccess(1, message);
        }
    }
}
