/*
 * Fetches the SDK's startup configuration by posting the same signed request to every candidate
 * host at once and taking the first successful answer. All state is static and shared between
 * calls: failCount and configLoaded control retries and turn away late responses, while
 * requestQueue and hostList are reused by every round. A success points RemoteRequestUrl at the
 * host that answered, caches the config and account data in CacheStore, and copies settings into
 * GlobalConfig and RemoteRequestUrl. It then reports to MF.mfContext.listener and Analytics. Each
 * network failure starts a whole new round over all hosts until the failure count passes five.
 */
package startup;

import android.content.Context;

import analytics.Analytics;

import app.model.AccountList;
import app.model.AppConfig;
import app.model.GlobalConfig;
import app.model.LoginResponse;
import app.permission.CacheStore;
import app.permission.Logger;
import app.permission.PackageUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.Crypto;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

import net.sydalor.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigLoader {

    private static int failCount = 0;
    private static boolean configLoaded = false;
    /** Made on the first call and kept for every later call and retry. */
    private static RequestQueue requestQueue;
    private static List<String> hostList = new ArrayList<String>() {
        {
            add("https://sdk.publisher.example");
        }
    };

    /**
     * Passing true for isNew starts a fresh attempt by clearing both flags. Retries from onFailed
     * pass false, so their failures keep adding up.
     */
    public static void selectHost(final Context context, boolean isNew) {
        if (isNew) {
            failCount = 0;
            configLoaded = false;
        }

        // In any of these build modes the list is cut down to the single host that
        // RemoteRequestUrl currently reports.
        if (RemoteRequestUrl.IsDebug || RemoteRequestUrl.IsChessClass ||
                RemoteRequestUrl.IsTwCheck || RemoteRequestUrl.IsKoLocal ||
                RemoteRequestUrl.IsUsEu) {
            hostList.clear();
            hostList.add(RemoteRequestUrl.getHOST());
        }

        // The queue is sized from hostList on the first call only, giving one thread per host so
        // every host is asked in parallel.
        if (requestQueue == null) {
            requestQueue = NoHttp.newRequestQueue(hostList.size());
        }

        for (int i = 0; i < hostList.size(); i++) {

            String host = hostList.get(i);

            Logger.debug("-", host);

            Map<String, Object> params = new HashMap<>();

            params.put("app_id", app.api.AppConfig.appId);
            params.put("dv_type", "0");
            params.put("v_app", PackageUtils.getVersionName(context));
            params.put("v_sdk", app.api.AppConfig.sdkVersion);
            params.put("dv_id", app.api.AppConfig.deviceId);
            // The signature is computed from the five fields already in the map and is put in
            // afterwards, so a new field must be added above this line to be included in what
            // Crypto.sign receives.
            params.put("signature", Crypto.sign(params));

            Request<String> addressRequest = NoHttp.createStringRequest(host + "/rest/v3/entry", RequestMethod.POST);

            addressRequest.add(params);

            // The loop index becomes the request's what value, which onSucceed uses to look up the
            // host that answered.
            requestQueue.add(i, addressRequest, new OnResponseListener<String>() {

                @Override
                public void onStart(int what) {
                }


                @Override
                public void onSucceed(int what, com.yanzhenjie.nohttp.rest.Response<String> response) {
                    // Once a response with status "success" has been handled, any later response
                    // returns here.
                    if (configLoaded)
                        return;

                    try {
                        RemoteRequestUrl.setHOST(hostList.get(what));
                        String jsonString = response.get();
                        Logger.debug("AutoSelectResponse", jsonString);
                        ApiResponse<LoginResponse> entry = JSON.parseObject(jsonString, new TypeReference<ApiResponse<LoginResponse>>() {
                        });

                        // A non-success status reports code 1003 without setting configLoaded, and
                        // cancelAll below still stops the requests to the other hosts.
                        if (entry.status != null && entry.status.equals("success")) { // 服务器返回状态码成功：success
                            configLoaded = true;
                            AppConfig appConfig = entry.data.config;
                            CacheStore.getInstance(context).put("mf_config", appConfig);
                            RemoteRequestUrl.FB_Page = appConfig.getFacebook_page();
                            RemoteRequestUrl.Customer = appConfig.getCustomer();
                            RemoteRequestUrl.User_Center = appConfig.getUser_center();
                            if (appConfig.getGamehub_url() != null && !appConfig.getGamehub_url().isEmpty())
                                RemoteRequestUrl.gameHubUrl = appConfig.getGamehub_url();
                            GlobalConfig.content = entry.data.notice.content;
                            GlobalConfig.href = entry.data.notice.href;
                            GlobalConfig.force = entry.data.notice.force;
                            // Missing switches fall back to "0" and a missing theme to empty text,
                            // so code reading GlobalConfig sees no null for these values.
                            GlobalConfig.csCtrl = appConfig.getCs_ctrl() == null ? "0" : appConfig.getCs_ctrl();
                            GlobalConfig.assessCtrl = appConfig.getAssess_ctrl() == null ? "0" : appConfig.getAssess_ctrl();
                            GlobalConfig.theme = appConfig.getTheme() == null ? "" : appConfig.getTheme();
                            GlobalConfig.withMessenger = appConfig.getWith_messenger() != null ? appConfig.getWith_messenger() : "0";
                            // drLimit is copied even when it is null, and in that case
                            // Analytics.logLtv skips LTV tracking.
                            GlobalConfig.drLimit = appConfig.getDr_limit();
                            Logger.info("U:", GlobalConfig.toDebugString());

                            if (entry.data.device_users != null && !entry.data.device_users.isEmpty())
                                CacheStore.getInstance(context).put("mf_account", new AccountList(entry.data.device_users));

                            if (entry.data.user != null) {
                                CacheStore.getInstance(context).put("token", entry.data.user.getToken());

                                // Non-empty notice content means a forced update. The method
                                // returns before onSuccess, the analytics calls and cancelAll, so
                                // requests to the other hosts still run and are then turned away
                                // by the configLoaded check.
                                if (GlobalConfig.content != null && !GlobalConfig.content.isEmpty()) {
                                    MF.ForceUpdate(context, JSON.toJSONString(entry.data.user));
                                    return;
                                } else {
                                    MF.mfContext.listener.onSuccess(1, JSON.toJSONString(entry.data.user));
                                    // A user whose getNew() is 1 is logged as a sign-up before the
                                    // login event.
                                    if (entry.data.user.getNew() == 1)
                                        Analytics.getInstance().logSignUp(context);
                                    Analytics.getInstance().logLogin(context);
                                }

                            } else
                                MF.mfContext.listener.onQuit(7, entry.message + "");
                        } else {
                            // Concatenating with "" turns a null message into the text "null"
                            // instead of passing null to the listener.
                            MF.mfContext.listener.onFailed(1, 1003, entry.message + "");
                        }
                        requestQueue.cancelAll();
                    } catch (Exception e) {
                        // Any exception reports code 1002 and skips cancelAll. A success reply
                        // with no notice object fails after configLoaded is already true, which
                        // blocks all later responses.
                        Logger.debug("AutoSelectException", e.getMessage());
                        MF.mfContext.listener.onFailed(1, 1002, "fail config!");
                    }
                }

                @Override
                public void onFailed(int what, com.yanzhenjie.nohttp.rest.Response<String> response) {
                    // 错误...
                    failCount++;
                    // failCount is shared by all hosts, so failures from several hosts add up
                    // together. With one host, failures one to five each start a new round, and
                    // the sixth reports code 201.
                    if (failCount > 5 || configLoaded) {
                        MF.mfContext.listener.onFailed(1, 201, "network exception!");
                        return;
                    }
                    // The new round re-sends to every host, not just the one that failed.
                    selectHost(context, false);
                }

                @Override
                public void onFinish(int what) {
                }
            });
        }

    }
}
