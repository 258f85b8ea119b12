/*
 * Handles Firebase Cloud Messaging callbacks. Each new registration token is cached in CacheStore
 * under "fcm_token", where FcmPush reads it back as a fallback. Each incoming message can become
 * an alert dialog, built on the main thread. The dialog appears only when the data field "is_show"
 * is present and not "0", the message carries a notification, and FcmPush.init has supplied a
 * context to host it. A non-empty "url" data field adds Ignore and Look buttons, and Look opens
 * the URL in a new task; otherwise a single confirm button just closes the dialog.
 */
package com.dropbox.mfsdk.fcm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;

import app.permission.CacheStore;
import app.permission.ResourceHelper;
import app.permission.Logger;

public class FCMService extends FirebaseMessagingService {
    private final static String logTag = FCMService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(logTag, "消息接收服务被启动");
    }

    /**
     * 监听 FCM 消息
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.debug("GMS From: ", remoteMessage.getFrom());
        // onMessageReceived runs off the main thread, but dialogs must be built on it, so the work
        // is posted to a Handler bound to the main looper. The WeakReference is dereferenced at
        // once, so the local variable holds the handler strongly until it is used.
        Handler handler = new WeakReference<Handler>(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String isShow = remoteMessage.getData().get("is_show");
                // A missing flag or "0" suppresses the dialog; any other value shows it.
                if (isShow == null || isShow.equals("0")) return;
                if (remoteMessage.getNotification() == null) return;
                // The dialog is hosted by the context stored by FcmPush.init, not by this service,
                // so nothing is shown until init has run.
                if (FcmPush.context == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(FcmPush.context)
                        .setTitle(remoteMessage.getNotification().getTitle())
                        .setMessage(remoteMessage.getNotification().getBody());
                String sureText = ResourceHelper.getString(getApplicationContext(), "sure");
                String ignoreText = ResourceHelper.getString(getApplicationContext(), "Ignore");
                String lookText = ResourceHelper.getString(getApplicationContext(), "Look");
                // A null or empty "url" gives a plain notice with one confirm button and no link.
                if (remoteMessage.getData().get("url") == null || remoteMessage.getData().get("url").equals("")) {
                    builder.setPositiveButton(sureText, null);
                } else {
                    builder.setNegativeButton(ignoreText, null)
                            .setPositiveButton(lookText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    // NEW_TASK is needed because startActivity is called on the
                                    // service, which has no task of its own.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Uri contentUrl = Uri.parse(remoteMessage.getData().get("url"));
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                }
                            });
                }
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }).get();
        handler.sendEmptyMessage(0);
    }

    /**
     * 监听 FCM TOKEN
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is only cached here; FcmPush.getToken is the path that uploads it.
        CacheStore.getInstance(this).put("fcm_token", token);
    }


}
