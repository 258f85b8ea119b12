/*
 * Holds process-wide settings and session state in public static fields that the request builders
 * read when filling parameters, with defaults for the fields it presets. Its one instance member
 * is a listener that packs each callback into an Android Message, with arg2 marking the kind (0
 * success, -1 failure, 1 quit, 2 purchase update). It sends that message to MF.mHandler when the
 * handler exists, and otherwise calls the same method on MF.imfListener directly.
 */
package app.api;

import android.os.Handler;
import android.os.Message;

import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.myinterface.IMFListener;

/**
 * 应用配置
 */
public class AppConfig {
    public static String appId;

    public static String appVersion;

    public static String sdkVersion = "4.2.2";

    public static String deviceType = "0";

    public static String deviceId = "";

    public static boolean userInfoLoaded;

    public static String uuid = "";

    public static String userType;

    public static String username = "";

    public static String serverId = "";

    public static String serverName = "unknown";

    public static String channelId;

    public static String roleId = "unknown";

    public static String facebookAppId = "";

    public static String purchasePrice = "0";

    public static boolean analyticsEnabled = true;

    public static boolean singleActivity = true;

    public static boolean needHideNav = true;

    public static boolean changeAccountVisible = true;

    public static String advertisingId = "";


    public static boolean newUser;

    /**
     * This is an instance field, so each AppConfig object gets its own listener. The fallback path
     * needs MF.imfListener to be non-null whenever MF.mHandler is null, or the call throws
     * NullPointerException.
     */
    public IMFListener listener = new IMFListener() {
        @Override
        public void onSuccess(int taskId, String jsonObj) {
            Message message = new Message();
            message.what = taskId;
            message.arg2 = 0;
            message.obj = jsonObj;
            // The handler is read once into a local, so the null check and the send use the same
            // reference even if the static field changes between them.
            Handler handler = MF.mHandler;
            if (handler != null) {
                handler.sendMessage(message);
            } else {
                MF.imfListener.onSuccess(taskId, jsonObj);
            }
        }

        @Override
        public void onFailed(int taskId, int code, String jsonObj) {
            Message message = new Message();
            message.what = taskId;
            message.arg1 = code;
            message.arg2 = -1;
            message.obj = jsonObj;
            Handler handler = MF.mHandler;
            if (handler != null) {
                handler.sendMessage(message);
            } else {
                MF.imfListener.onFailed(taskId, code, jsonObj);
            }
        }

        @Override
        public void onPurchasesUpdate(Purchase purchase) {
            Message message = new Message();
            // Purchase updates carry no task id, so what is fixed at 6 and the Purchase object
            // travels in obj.
            message.what = 6;
            message.arg2 = 2;
            message.obj = purchase;
            Handler handler = MF.mHandler;
            if (handler != null) {
                handler.sendMessage(message);
            } else {
                MF.imfListener.onPurchasesUpdate(purchase);
            }
        }

        @Override
        public void onQuit(int code, String obj) {
            Message message = new Message();
            // Quit reuses its code as what, so a receiver must read arg2 to tell a quit from a
            // success with the same number.
            message.what = code;
            message.arg2 = 1;
            message.obj = obj;
            Handler handler = MF.mHandler;
            if (handler != null) {
                handler.sendMessage(message);
            } else {
                MF.imfListener.onQuit(code, obj);
            }
        }
    };
}
