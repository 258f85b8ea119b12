/*
 * Bound service that fetches a list of package names from the server and, when any of them is
 * installed on the device, tells its listener to disable. Binding runs the first check. Each check
 * queues a message that runs the next check ten minutes later, so checks repeat until the service
 * is destroyed. The handler both drives this loop and delivers the disable call to the listener.
 */
package com.dropbox.mfsdk.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.dropbox.mfsdk.myinterface.OnCheckPackageListener;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.api.ServerApi;
import app.permission.AndroidUtils;
import net.sydalor.ApiResponse;

import java.util.List;

public class CheckPackageService extends IntentService {
    private LocalBinder binder = new LocalBinder();
    private OnCheckPackageListener listener;
    /**
     * Message 0 means run the next check. Any other value means a listed package was found.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                scheduleCheck();
            } else {
                if (listener != null) {
                    listener.onDisable();
                }
            }
        }
    };

    /**
     * Lets a client in the same process get the service instance after binding, so it can call
     * setListener.
     */
    public class LocalBinder extends Binder {
        public CheckPackageService getService() {
            return CheckPackageService.this;
        }
    }

    public CheckPackageService() {
        this("CheckPackage");
    }

    public CheckPackageService(String name) {
        super(name);
    }

    public void setListener(OnCheckPackageListener listener) {
        this.listener = listener;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind runs an immediate check in addition to the timed ones.
        startCheck();
        return binder;
    }

    public void startCheck() {
        scheduleCheck();
    }

    private void scheduleCheck() {
        ServerApi.fetchPlugins(new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                try {
                    // The body is parsed as an ApiResponse whose data is the list of package
                    // names. A null result or null data skips the check for this round.
                    ApiResponse<List<String>> apiResponse = JSON.parseObject(response.get(), new TypeReference<ApiResponse<List<String>>>() {
                    });
                    if (apiResponse != null && apiResponse.data != null) {
                        if (AndroidUtils.hasUserPackageInstalled(CheckPackageService.this, apiResponse.data)) {
                            // The disable signal goes through the handler, so onDisable is called
                            // from handleMessage.
                            handler.sendEmptyMessage(1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {

            }

            @Override
            public void onFinish(int what) {

            }
        });
        // Scheduling happens as soon as the request is sent, not when it answers, so a failed or
        // silent request still leaves a next check queued. Removing any pending message 0 first
        // keeps a single timer when startCheck and the timer both call in. The delay is 60 * 10 *
        // 1000 = 600,000 ms, ten minutes.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 60 * 10 * 1000);
    }

    /** The next check is cancelled, so a destroyed service checks no more. */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
