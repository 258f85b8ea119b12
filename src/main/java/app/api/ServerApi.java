/*
 * Builds and queues the client's HTTP calls. Each method fills a parameter map from its arguments
 * and from AppConfig's static fields, and many of them add a signature computed over that map. The
 * map goes into a NoHttp string request, which is handed to the RequestManager singleton with an
 * integer what code and a response listener. Results arrive asynchronously through those listeners
 * and never as return values. The three event reports depend on a token that initXtj stores in
 * CacheStore under xtj_token, and most methods rely on AppConfig being filled in beforehand.
 */
package app.api;

import android.content.Context;

import app.model.UserInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.Crypto;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;

import net.sydalor.CallbackResponseListener;
import net.sydalor.JsonResponseListener;
import net.sydalor.ResponseHandler;
import net.sydalor.ResultCallback;
import net.sydalor.SimpleResponseListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.permission.AndroidUtils;
import app.permission.CacheStore;
import app.permission.Logger;
import network.RequestManager;

/**
 * 服务器接口
 */
public class ServerApi {

    public static void mfBind(
            String platform,
            String account,
            String password,
            String email,
            String nickname,
            ResponseHandler<UserInfo> handler) {
        Map<String, Object> imap = new HashMap<>();
        imap.put("platform", platform);
        imap.put("app_id", AppConfig.appId);
        imap.put("dv_id", AppConfig.deviceId);
        imap.put("dv_type", 0);
        imap.put("account", account);
        imap.put("password", password);
        imap.put("email", email);
        imap.put("nickname", nickname);

        // The signature is computed before the signature key is put, so it covers exactly the
        // eight other entries; any parameter added after this step would go out unsigned. dv_type
        // is the Integer 0 here, while several other methods send the string "0".
        String signature = Crypto.sign(imap);
        imap.put("signature", signature);
        Request<String> request = NoHttp.createStringRequest(
                RemoteRequestUrl.mfBind(),
                RequestMethod.POST);
        request.add(imap);
        // Queued with what code 4; JsonResponseListener adapts the ResponseHandler, the same
        // adapter that mfSwitch and mfLocalAccount use.
        RequestManager.getInstance().add(4, request, new JsonResponseListener(handler));
    }

    /**
     * Requests a password reset keyed only by email, with no app or device fields; the signature
     * covers that single entry.
     */
    public static void ForgotPW(String email, ResponseHandler handler) {
        Map<String, Object> imap = new HashMap<>();
        imap.put("email", email);
        String signature = Crypto.sign(imap);
        imap.put("signature", signature);
        Request<String> request = NoHttp.createStringRequest(
                RemoteRequestUrl.ForgotPassword(),
                RequestMethod.POST);
        request.add(imap);
        RequestManager.getInstance().add(3, request, new JsonResponseListener(handler));
    }

    /**
     * Sends the same eight signed parameters as mfBind and differs only in endpoint and what code
     * 2, so changing one parameter set without the other makes the two calls diverge.
     */
    public static void mfSwitch(
            String platform,
            String account,
            String password,
            String email,
            String nickname,
            ResponseHandler<UserInfo> handler) {
        Map<String, Object> imap = new HashMap<>();
        imap.put("platform", platform);
        imap.put("app_id", AppConfig.appId);
        imap.put("dv_id", AppConfig.deviceId);
        imap.put("dv_type", 0);
        imap.put("account", account);
        imap.put("password", password);
        imap.put("email", email);
        imap.put("nickname", nickname);

        String signature = Crypto.sign(imap);
        imap.put("signature", signature);
        Request<String> request = NoHttp.createStringRequest(
                RemoteRequestUrl.mfSwitch(),
                RequestMethod.POST);
        request.add(imap);
        RequestManager.getInstance().add(2, request, new JsonResponseListener(handler));
    }

    /**
     * Registers the push token against the current AppConfig.username, so the username must
     * already be set. Unlike the other signed calls here, it signs with Crypto.signParams rather
     * than Crypto.sign.
     */
    public static void uploadFcmToken(String fcmToken, ResponseHandler<String> handler) {
        Map map = new HashMap();
        map.put("app_id", AppConfig.appId);
        map.put("username", AppConfig.username);
        map.put("fcm_token", fcmToken);
        String sign = Crypto.signParams(map);
        map.put("signature", sign);
        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.fcmToken(), RequestMethod.POST);
        req.add(map);
        RequestManager.getInstance().add(13, req, new JsonResponseListener(handler));
    }

    /**
     * Posts a Play purchase's original JSON for server verification. The purchase signature goes
     * under signatures, while signature holds the request signature computed over the other eight
     * entries, so the two keys must not be swapped.
     */
    public static void verifyGoogleReceipt(String originalJson,
                                           String signature,
                                           String orderId,
                                           ResponseHandler handler) {
        Map map = new HashMap();
        map.put("originalJson", originalJson);
        map.put("signatures", signature);
        map.put("order_id", orderId);
        map.put("s", AppConfig.appVersion);
        map.put("app_id", AppConfig.appId);
        map.put("dv_id", AppConfig.deviceId);
        map.put("uuid", AppConfig.uuid);
        map.put("dv_type", "0");
        map.put("signature", Crypto.sign(map));
        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.googleNotify(), RequestMethod.POST);
        req.add(map);
        // Uses CallbackResponseListener with what code 9, the same code that fetchCsMessage
        // passes.
        RequestManager.getInstance().add(9, req, new CallbackResponseListener(handler));
    }

    /**
     * Works like mfBind without email and nickname: six signed entries, posted to the
     * local-account endpoint with what code 5.
     */
    public static void mfLocalAccount(String platform, String account,
                                      String password, ResponseHandler<UserInfo> handler) {
        Map<String, Object> imap = new HashMap<>();
        imap.put("platform", platform);
        imap.put("app_id", AppConfig.appId);
        imap.put("dv_id", AppConfig.deviceId);
        imap.put("dv_type", 0);
        imap.put("account", account);
        imap.put("password", password);
        String signature = Crypto.sign(imap);
        imap.put("signature", signature);
        Request<String> request = NoHttp.createStringRequest(
                RemoteRequestUrl.localAccount(),
                RequestMethod.POST);
        request.add(imap);
        RequestManager.getInstance().add(5, request, new JsonResponseListener(handler));
    }

    /**
     * Returns without sending anything when analytics is off. fastjson serializes the event
     * details into one JSON string sent as the data field, beside the event name and the cached
     * analytics token; that token is null until initXtj has stored one, and no signature is added.
     */
    public static void reportAdStart(Context context, String source, String adType) {
        if (!AppConfig.analyticsEnabled) return;
        Map data = new HashMap();
        data.put("username", AppConfig.username);
        data.put("server_id", AppConfig.serverId);
        data.put("server_name", AppConfig.serverName);
        data.put("uuid", AppConfig.uuid);
        data.put("ad_source", source);
        data.put("ad_type", adType);
        String token = CacheStore.getInstance(context).get("xtj_token");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("event", "ad_start");
        map.put("data", JSON.toJSONString(data));
        map.put("token", token);

        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.XTJ_Event(), RequestMethod.POST);
        req.add(map);
        RequestManager.getInstance().add(113, req, new CallbackResponseListener(new ResponseHandler<String>() {
            @Override
            public void onSuccess(String s) {
                // The success callback only logs the response.
                Logger.d("Analytics", "Sync Ad Start Event Success:" + s);
            }
        }));
    }

    /**
     * Fetches customer-service messages by GET, appending app id, username and device id as query
     * parameters to the base URL.
     */
    public static void fetchCsMessage(ResultCallback resultCallback) {
        String url = RemoteRequestUrl.CsMsgNew();
        url += "?app_id=" + AppConfig.appId + "&username=" + AppConfig.username + "&dv_id=" + AppConfig.deviceId;
        Request<String> req = NoHttp.createStringRequest(url, RequestMethod.GET);
        RequestManager.getInstance().add(9, req, new CallbackResponseListener(resultCallback));
    }

    /**
     * Creates a server-side order. Unlike the login calls, it takes uuid from the caller, reads
     * dv_type from AppConfig.deviceType and sends both SDK and app versions, all of them covered
     * by the signature.
     */
    public static void createOrder(String uuid, String productId, String token, String extInfo, ResponseHandler handler) {
        Map map = new HashMap();
        map.put("app_id", AppConfig.appId);
        map.put("uuid", uuid);
        map.put("extInfo", extInfo);
        map.put("product_id", productId);
        map.put("token", token);
        map.put("dv_type", AppConfig.deviceType);
        map.put("dv_id", AppConfig.deviceId);
        map.put("v_sdk", AppConfig.sdkVersion);
        map.put("v_app", AppConfig.appVersion);
        map.put("signature", Crypto.sign(map));
        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.createOrder(), RequestMethod.POST);
        req.add(map);
        RequestManager.getInstance().add(10, req, new JsonResponseListener(handler));
    }

    public static void fetchLocalCountry(ResultCallback handler) {
        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.localCountry(), RequestMethod.GET);
        // Sends an unsigned GET with no parameters and wraps the callback in
        // SimpleResponseListener, the only call here that uses it.
        RequestManager.getInstance().add(12, req, new SimpleResponseListener(handler));
    }

    public static void reportOrderWithTime(
            String originJson,
            String googleOrderId,
            String amount,
            String orderId,
            long time,
            int errno,
            String errMsg,
            ResponseHandler handler) {
        // Formats epoch milliseconds with the pattern yyyy-MM-dd HH:mm:ss in the device's default
        // time zone before delegating, so the same instant yields different strings on devices in
        // different zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String timeStr = format.format(new Date(time));
        reportOrderLog(originJson, googleOrderId, amount, orderId, timeStr, errno, errMsg, handler);
    }

    /**
     * Logs a purchase outcome. The Play order id goes under orderId and the server order id under
     * order_id, two keys that differ only in case and underscore. Error text, errno and session
     * fields go with them, and the map is posted without a signature entry.
     */
    public static void reportOrderLog(
            String originJson,
            String googleOrderId,
            String amount,
            String orderId,
            String tradeTime,
            int errno,
            String errMsg,
            ResponseHandler handler) {
        Map<String, Object> map = new HashMap<>();
        map.put("originalJson", originJson);
        map.put("orderId", googleOrderId);
        map.put("order_id", orderId);
        map.put("amount", amount);
        map.put("error", errMsg);
        map.put("errno", errno);
        map.put("trade_time", tradeTime);
        map.put("app_id", AppConfig.appId);
        map.put("dv_type", "0");
        map.put("username", AppConfig.username);
        map.put("uuid", AppConfig.uuid);
        map.put("v_sdk", AppConfig.sdkVersion);
        map.put("v_app", AppConfig.appVersion);
        map.put("dv_id", AppConfig.deviceId);
        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.Log(), RequestMethod.POST);
        req.add(map);
        RequestManager.getInstance().add(11, req, new CallbackResponseListener(handler));
    }

    /**
     * Returns without a request when analytics is off or a token is already cached, so the init
     * call repeats on later runs only while no token has been stored.
     */
    public static void initXtj(Context context) {
        if (!AppConfig.analyticsEnabled) return;
        String token = CacheStore.getInstance(context).get("xtj_token");
        if (token != null) return;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("app_id", AppConfig.appId);
        map.put("device_type", "0");
        // The device id here comes from AndroidUtils.getAndroidId, not from AppConfig.deviceId.
        map.put("device_id", AndroidUtils.getAndroidId(context));
        // The first true flag picks the platform, so their order matters. With IsUsEu and IsDebug
        // both true the value is 6, not -1, and with none true it falls to 2.
        if (RemoteRequestUrl.IsChessClass) {
            map.put("platform", "3");
        } else if (RemoteRequestUrl.IsUsEu) {
            map.put("platform", "6");
        } else if (RemoteRequestUrl.IsDebug) {
            map.put("platform", "-1");
        } else if (RemoteRequestUrl.IsKoLocal) {
            map.put("platform", "5");
        } else {
            map.put("platform", "2");
        }

        Request<String> request = NoHttp.createStringRequest(RemoteRequestUrl.XTJ_Init(), RequestMethod.POST);
        request.add(map);
        RequestManager.getInstance().add(112, request, new CallbackResponseListener(new ResponseHandler<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    Logger.d("event", s);
                    // The token is stored only when messageCode is 1200. A parse failure or a
                    // missing data object throws and is swallowed here, leaving nothing cached so
                    // that the next initXtj call retries.
                    JSONObject obj = JSON.parseObject(s);
                    int code = obj.getIntValue("messageCode");
                    if (code == 1200) {
                        String xtjToken = obj.getJSONObject("data").getString("token");
                        CacheStore.getInstance(context).put("xtj_token", xtjToken);
                    }
                } catch (Exception ignore) {
                }
            }
        }));
    }

    /**
     * Reports entry into a server, with lv2Id sent as serv_new inside the data JSON. It is
     * otherwise built like reportAdStart and shares what code 113 with both ad reports.
     */
    public static void reportEnterEvent(Context context, String lv2Id) {
        if (!AppConfig.analyticsEnabled) return;
        Map data = new HashMap();
        data.put("username", AppConfig.username);
        data.put("server_id", AppConfig.serverId);
        data.put("server_name", AppConfig.serverName);
        data.put("serv_new", lv2Id);
        data.put("uuid", AppConfig.uuid);
        String token = CacheStore.getInstance(context).get("xtj_token");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("event", "entered");
        map.put("data", JSON.toJSONString(data));
        map.put("token", token);

        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.XTJ_Event(), RequestMethod.POST);
        req.add(map);

        RequestManager.getInstance().add(113, req, new CallbackResponseListener(new ResponseHandler<String>() {
            @Override
            public void onSuccess(String s) {
                Logger.d("Analytics", "Sync Enter Event Success:" + s);
            }
        }));
    }

    /**
     * Identical to reportAdStart except for the event name ad_complete and the log text.
     */
    public static void reportAdComplete(Context context, String source, String adType) {
        if (!AppConfig.analyticsEnabled) return;
        Map data = new HashMap();
        data.put("username", AppConfig.username);
        data.put("server_id", AppConfig.serverId);
        data.put("server_name", AppConfig.serverName);
        data.put("uuid", AppConfig.uuid);
        data.put("ad_source", source);
        data.put("ad_type", adType);
        String token = CacheStore.getInstance(context).get("xtj_token");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("event", "ad_complete");
        map.put("data", JSON.toJSONString(data));
        map.put("token", token);

        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.XTJ_Event(), RequestMethod.POST);
        req.add(map);
        RequestManager.getInstance().add(113, req, new CallbackResponseListener(new ResponseHandler<String>() {
            @Override
            public void onSuccess(String s) {
                Logger.d("Analytics", "Sync Ad Complete Event Success:" + s);
            }
        }));
    }

    /**
     * Reads the login token from the cache key token, which is separate from the analytics
     * xtj_token. It takes a ready JsonResponseListener rather than a ResponseHandler.
     */
    public static void sendPhoneCode(
            Context context,
            String countryCode,
            String phone,
            JsonResponseListener handler) {
        String token = CacheStore.getInstance(context).get("token");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dialcode", countryCode);
        map.put("phone", phone);
        map.put("username", AppConfig.username);
        map.put("token", token);
        String sign = Crypto.sign(map);
        map.put("signature", sign);
        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.sendCode(), RequestMethod.POST);
        req.add(map);
        RequestManager.getInstance().add(14, req, handler);
    }

    /**
     * Sends only the code and the cached login token, signed over both, with what code 15.
     */
    public static void bindPhone(
            Context context,
            String code,
            JsonResponseListener handler) {
        String token = CacheStore.getInstance(context).get("token");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        map.put("token", token);
        String sign = Crypto.sign(map);
        map.put("signature", sign);
        Request<String> req = NoHttp.createStringRequest(RemoteRequestUrl.associatePhone(), RequestMethod.POST);
        req.add(map);
        RequestManager.getInstance().add(15, req, handler);
    }

    /**
     * Requests the plugin endpoint by GET with the app id in the query. The caller's
     * OnResponseListener goes to RequestManager unwrapped.
     */
    public static void fetchPlugins(OnResponseListener handler) {
        String url = RemoteRequestUrl.plugin();
        url += "?app_id=" + AppConfig.appId;
        Request<String> req = NoHttp.createStringRequest(url, RequestMethod.GET);
        RequestManager.getInstance().add(99, req, handler);
    }

}
