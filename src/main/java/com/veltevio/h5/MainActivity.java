/*
 * Connects the shell to the SDK. Lifecycle steps, permission results and activity results are
 * passed on to MFSdk, and the IUserSystem SDK entries start SDK flows. Results come back through
 * mfListener, shareListener or a listener made for one call. Each listener turns its result into a
 * single JSON message with answer, which hands it to the page through callJS. purchaseRemark is
 * the only state kept between calls, bridging goPurchase and the later onPurchasesUpdate.
 */
package com.veltevio.h5;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import app.permission.AndroidUtils;

import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.myinterface.IMFListener;
import com.dropbox.mfsdk.myinterface.NativeShareListener;
import com.dropbox.mfsdk.view.AssociatePhoneDialog;
import com.veltevio.flplatform.util.frameworks.LogUtil;

import org.egret.launcher.h5.BaseActivity;
import org.egret.launcher.h5.HttpURLConnectionUtil;
import org.egret.launcher.h5.IDownloadCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: the game shell with the SDK behind the page's SDK requests. Results go back
 * to the page through callJS as {"method": "on...", "code": 0 or an error code, "data" or "msg"};
 * a failure is never sent with code 0 (an SDK failure with code 0 goes as -1). onQuit carries
 * the SDK entry (7: banned account) in "code".
 * App id, channel and the currency code (AppInit keeps it as GlobalConfig.moneyCode) come from the
 * manifest meta-data.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    /**
     * Keys of manifest meta-data entries read through AndroidUtils.getMetaData. The app id and
     * channel are read again at each goLogin rather than stored.
     */
    public static final String META_APP_ID = "MF_APP_ID";
    public static final String META_CHANNEL = "MF_CHANNEL";
    public static final String META_MONEY_CODE = "MF_MONEY_CODE";

    // The remark of the last goPurchase; it goes with the purchase to the order the server makes.
    private String purchaseRemark = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before the runtime starts: the page may ask for login as soon as it runs.
        MFSdk.getInstance().setSingleActivity(true);
        // The SDK gets the application, not this activity, for its init.
        MFSdk.getInstance().AppInit(getApplication(), AndroidUtils.getMetaData(this, META_MONEY_CODE));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each step reaches the SDK after the shell's own, so the activity is already resumed or
        // paused when the SDK acts.
        MFSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MFSdk.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The order is reversed here: the SDK lets go of this activity before the shell tears
        // down.
        MFSdk.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches both share handlers, whatever its request code; telling them apart
        // is left to the SDK.
        MFSdk.getInstance().shareResults(requestCode, resultCode, data);
        MFSdk.getInstance().nativeShareResults(requestCode, resultCode, data);
    }

    // The shell's hook sees each key first: where it returns false (back closing the openURL
    // page) the key is consumed and never reaches the game.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the hook returns false, the || short-circuits to true and super is never called.
        // When it returns true, normal dispatch decides. For example, back while the openURL page
        // is open gives hook false, so this returns true and the game never sees the key.
        return !preDispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Also passed to the SDK, so its own permission requests made on this activity get their
        // answers.
        MF.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    // ---- IUserSystem: the SDK calls ----

    @Override
    public void goLogin() {
        String appId = AndroidUtils.getMetaData(this, META_APP_ID);
        String channel = AndroidUtils.getMetaData(this, META_CHANNEL);
        // mfListener is handed over here; replyName later turns its login results (entry 1) into
        // onLogin.
        MFSdk.getInstance().initAndLogin(this, appId, channel, mfListener);
    }

    @Override
    public void goSwitchUser() {
        // No listener is passed here. replyName maps a switch result (entry 2) to onSwitchUser.
        MFSdk.getInstance().switchAccount(this);
    }

    /**
     * The page gives "sku", the price as a decimal string under "price" (the SDK keeps it as the
     * order's amount) and "remark".
     */
    @Override
    public void goPurchase(JSONObject jsonObj) {
        // Stored because the bought product is reported later, through onPurchasesUpdate, which
        // needs the same remark. A second goPurchase before that report overwrites it. Missing
        // keys are sent as "".
        purchaseRemark = jsonObj.optString("remark");
        MFSdk.getInstance().OpenPayCenter(this, jsonObj.optString("sku"), jsonObj.optString("price"), purchaseRemark);
    }

    @Override
    public void goBindAccount(JSONObject jsonObj) {
        // The JSON argument is not read. A bind result (entry 4) answers as onBindAccount.
        MFSdk.getInstance().bindAccount(this);
    }

    @Override
    public void goBindPhone(JSONObject jsonObj) {
        // Answered by its own listener rather than mfListener. Success sends code 0; any failure
        // sends -1 with the SDK's text in "msg".
        MFSdk.getInstance().showAssociatePhoneDialog(this, new AssociatePhoneDialog.OnAssociatePhoneListener() {
            @Override
            public void onSuccess() {
                answer("onBindPhone", 0, null, null);
            }

            @Override
            public void onFailed(String err) {
                answer("onBindPhone", -1, null, err);
            }
        });
    }

    @Override
    public void invokeLog(JSONObject jsonObj) {
        // Only "event" is passed on; a missing key is sent as "".
        MFSdk.getInstance().LogEvent(this, jsonObj.optString("event"));
    }

    /**
     * With "imgUrl" the image is downloaded and shared, otherwise "title" and "text".
     */
    @Override
    public void share(JSONObject jsonObj) {
        String imgUrl = jsonObj.optString("imgUrl");
        // A missing "imgUrl" and an empty one both take the text path, because optString gives ""
        // for a missing key.
        if (TextUtils.isEmpty(imgUrl)) {
            MFSdk.getInstance().nativeShare(this, jsonObj.optString("title"), jsonObj.optString("text"), shareListener);
            return;
        }
        HttpURLConnectionUtil.downloadImage(this, imgUrl, new IDownloadCallback() {
            @Override
            public void onSuccess(Uri data) {
                // The image path answers through the same shareListener as the text path, so the
                // page gets onShare either way.
                MFSdk.getInstance().nativeShare(MainActivity.this, data, shareListener);
            }

            @Override
            public void onFail() {
                // May come on the download thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answer("onShare", -1, null, "download failed");
                    }
                });
            }
        });
    }

    @Override
    public void review(JSONObject jsonObj) {
        // No answer is sent to the page for a review.
        MF.evaluateByCore(this);
    }

    @Override
    public void showTool() {
        MFSdk.getInstance().showFloatView(this);
    }

    /**
     * Shared by both share paths. Only onSuccess answers the page; onShared just logs the package
     * of the chosen app.
     */
    private final NativeShareListener shareListener = new NativeShareListener() {
        @Override
        public void onSuccess() {
            answer("onShare", 0, null, null);
        }

        @Override
        public void onShared(ComponentName componentName) {
            LogUtil.log(TAG, "shared to " + componentName.getPackageName());
        }
    };

    /**
     * SDK entries: 1 login, 2 switch, 3 purchase, 4 bind; 7 is a banned account (onQuit).
     */
    private final IMFListener mfListener = new IMFListener() {
        @Override
        public void onSuccess(int entry, String result) {
            // result goes unchanged under "data". For example, onSuccess(1, r) sends
            // {"method":"onLogin","code":0,"data":r}.
            answer(replyName(entry), 0, result, null);
        }

        @Override
        public void onFailed(int entry, int errorCode, String error) {
            // Example: onFailed(3, 0, "x") sends {"method":"onPurchase","code":-1,"msg":"x"},
            // while onFailed(3, 5, "x") keeps code 5.
            answer(replyName(entry), errorCode == 0 ? -1 : errorCode, null, error);
        }

        @Override
        public void onQuit(int entry, String msg) {
            answer("onQuit", entry, null, msg);
        }

        // A bought product: the SDK makes the order on its server and verifies it, then reports
        // onSuccess(3).
        @Override
        public void onPurchasesUpdate(Purchase purchase) {
            // Uses the remark saved by the last goPurchase. The page hears the outcome later, as
            // onPurchase through onSuccess or onFailed.
            MFSdk.getInstance().initiateExtInfo(MainActivity.this, purchase, purchaseRemark);
        }
    };

    /**
     * Entries outside 1 to 4 all answer as onSdkResult, so the page must read "code" to tell them
     * apart. For example, replyName(5) gives "onSdkResult".
     */
    private static String replyName(int entry) {
        switch (entry) {
            case 1:
                return "onLogin";
            case 2:
                return "onSwitchUser";
            case 3:
                return "onPurchase";
            case 4:
                return "onBindAccount";
            default:
                return "onSdkResult";
        }
    }

    private void answer(String method, int code, String data, String msg) {
        JSONObject jsonObj = new JSONObject();
        // These puts throw only for a null key or a non-finite number, and neither occurs here.
        // The catch only prints the trace.
        try {
            jsonObj.put("method", method);
            jsonObj.put("code", code);
            // Null data or msg leaves the key out instead of sending a null value.
            if (data != null) {
                jsonObj.put("data", data);
            }
            if (msg != null) {
                jsonObj.put("msg", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always sent, even if building the object stopped partway.
        callJS(jsonObj.toString());
    }
}
