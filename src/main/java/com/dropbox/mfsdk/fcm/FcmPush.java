/*
 * Holds the context used to show push dialogs and fetches the FCM registration token, caching it
 * under "fcm_token" and uploading it through ServerApi. If the fetch fails, the token last cached,
 * for example by FCMService.onNewToken, is uploaded instead. When nothing is cached, nothing is
 * sent.
 */
package com.dropbox.mfsdk.fcm;

import app.api.ServerApi;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import net.sydalor.ResponseHandler;

import app.permission.CacheStore;
import app.permission.Logger;

public class FcmPush {
    public static String OAUTH_ID = "";
    /**
     * Read by FCMService as the dialog host; null until init runs, and no dialogs appear before
     * then.
     */
    public static Context context = null;
    
    public static void init(Context cxt) {
        context = cxt;
    }

    public static void getToken(Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        String token;
                        if (!task.isSuccessful()) {
                            Logger.error("FCM",
                                    "Fetching FCM registration token failed" + task.getException());
                            // The fallback is the token cached earlier, so a failed fetch still
                            // re-uploads a known token.
                            token = CacheStore.getInstance(context).getString("fcm_token");
                        } else {
                            token = task.getResult();
                            Logger.error("FCM::", token);
                        }
                        // Null is reached only when the fetch failed and no token had been cached.
                        if (token == null) return;
                        CacheStore.getInstance(context).put("fcm_token", token);
                        ServerApi.uploadFcmToken(token, new ResponseHandler<String>() {
                            @Override
                            public void onSuccess(String data) {
                                Logger.log("POST_TOKEN", "Success!");
                            }
                        });
                    }
                });
    }
}
