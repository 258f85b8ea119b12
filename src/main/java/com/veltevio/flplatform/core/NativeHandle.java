/*
 * Turns numbered messages into calls on the host. A sender posts a Message with what set to one of
 * the codes and obj holding the argument. handleMessage casts obj to the type that code expects
 * and calls the IUserSystem method. Two actions are done here instead of on the user system:
 * showing a toast and opening a URL in another app. Both need the user system to also be a
 * Context.
 */
package com.veltevio.flplatform.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltevio.flplatform.util.frameworks.LogUtil;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Runs the page's requests on the main thread. The codes are the ones BaseActivity sends from
 * decodeNativeMethod and reload; each calls the matching IUserSystem method. The user system is
 * held weakly, so a message that arrives after the activity is gone is dropped.
 * Codes without an action here (0, 201 goLogout, 231 invokeLogSimple, 250 executeCommand,
 * 332 startMiniGame) name nothing the shell or the SDK does, and are only logged.
 */
public class NativeHandle extends Handler {
    private static final String TAG = "NativeHandle";

    public static final int SHARE = 170;
    public static final int REVIEW = 171;
    public static final int EXIT_GAME_DIALOG = 180;
    public static final int FINALLY_EXIT_GAME = 190;
    public static final int GO_LOGIN = 200;
    public static final int GO_SWITCH_USER = 202;
    public static final int GO_PURCHASE = 210;
    public static final int SHOW_TOOL = 220;
    public static final int INVOKE_LOG = 230;
    public static final int THIRD_SERVICE = 270;
    public static final int LOAD_ADS = 280;
    public static final int SHOW_ADS = 290;
    public static final int LOAD_GAME = 300;
    public static final int SHOW_GAME = 310;
    public static final int GET_GOODS_PRICE_LIST = 320;
    public static final int GO_BIND_ACCOUNT = 330;
    public static final int GO_BIND_PHONE = 331;
    public static final int SHOW_TOAST = 101;
    public static final int RELOAD = 102;
    public static final int RESTART = 103;
    public static final int COPY_TO_CLIPBOARD = 104;
    public static final int GET_CHANNEL_NAME = 105;
    public static final int OPEN_URL = 110;
    public static final int OPEN_URL_BY_SYSTEM = 111;

    /**
     * The only state this handler keeps. It is set once in the constructor and never replaced.
     */
    private final WeakReference<IUserSystem> mUserSystem;

    public NativeHandle(IUserSystem userSystem) {
        // Bound to the main looper whatever thread builds the handler, so every handleMessage runs
        // on the UI thread, where views, dialogs and toasts may be touched.
        super(Looper.getMainLooper());
        mUserSystem = new WeakReference<>(userSystem);
    }

    @Override
    public void handleMessage(Message msg) {
        IUserSystem user = mUserSystem.get();
        // The activity has been collected. The message is dropped silently, without even the log
        // line that the default case writes.
        if (user == null) {
            return;
        }
        switch (msg.what) {
            case GO_LOGIN:
                user.goLogin();
                break;
            case GO_SWITCH_USER:
                user.goSwitchUser();
                break;
            case GO_PURCHASE:
                // obj must be the JSONObject the sender attached; any other type throws
                // ClassCastException on the main thread. The same holds for every cast below.
                user.goPurchase((JSONObject) msg.obj);
                break;
            case EXIT_GAME_DIALOG:
                user.onExitGameDialog();
                break;
            case FINALLY_EXIT_GAME:
                user.onFinallyExitGame();
                break;
            case INVOKE_LOG:
                user.invokeLog((JSONObject) msg.obj);
                break;
            case GO_BIND_ACCOUNT:
                user.goBindAccount((JSONObject) msg.obj);
                break;
            case GO_BIND_PHONE:
                user.goBindPhone((JSONObject) msg.obj);
                break;
            case SHARE:
                user.share((JSONObject) msg.obj);
                break;
            case REVIEW:
                user.review((JSONObject) msg.obj);
                break;
            case SHOW_TOAST:
                // Here obj is plain text, not JSON. showToast quietly does nothing when it cannot
                // show it.
                showToast(user, (String) msg.obj);
                break;
            case RELOAD:
                // obj is the {"method":"onReload"} text, handed to the page as it is.
                user.callJS((String) msg.obj);
                break;
            case RESTART:
                user.restart();
                break;
            case COPY_TO_CLIPBOARD:
                // obj is the text to copy, as a String.
                user.copyToClipBoard((String) msg.obj);
                break;
            case GET_CHANNEL_NAME:
                user.getChannelName();
                break;
            case SHOW_TOOL:
                user.showTool();
                break;
            case THIRD_SERVICE:
                user.onService();
                break;
            case LOAD_ADS:
                user.loadAds((JSONObject) msg.obj);
                break;
            case SHOW_ADS:
                user.showAds((JSONObject) msg.obj);
                break;
            case OPEN_URL:
                user.openURL((JSONObject) msg.obj);
                break;
            case OPEN_URL_BY_SYSTEM:
                // Handled here, not by the user system: the URL opens in another app. OPEN_URL, by
                // contrast, goes to the host's openURL.
                openURLBySystem(user, (JSONObject) msg.obj);
                break;
            case LOAD_GAME:
                user.loadGame((JSONObject) msg.obj);
                break;
            case SHOW_GAME:
                user.showGame((JSONObject) msg.obj);
                break;
            case GET_GOODS_PRICE_LIST:
                user.getSkuPriceInfo((JSONObject) msg.obj);
                break;
            default:
                // Codes without a case, such as 201 or 250, end here. They are only logged, and
                // only while LogUtil.enabled is true.
                LogUtil.log(TAG, "no action for " + msg.what);
                break;
        }
    }

    private static void showToast(IUserSystem user, String text) {
        // The toast needs a Context to show in, so a user system that is not one shows nothing. A
        // null or empty text is skipped too.
        if (!(user instanceof Context) || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText((Context) user, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands "url" to whichever app views it, usually the browser.
     */
    private static void openURLBySystem(IUserSystem user, JSONObject jsonObj) {
        // optString gives "" for a missing key, so a message without "url" stops at the empty
        // check below.
        String url = jsonObj.optString("url");
        if (!(user instanceof Context) || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Lets startActivity work from any Context, not only an activity, and starts the viewer in
        // its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws ActivityNotFoundException when no installed app handles the URL.
        // The exception is caught and logged so the main thread carries on.
        try {
            ((Context) user).startActivity(intent);
        } catch (Exception e) {
            LogUtil.log(TAG, "openURLBySystem failed: " + e.getMessage());
        }
    }
}
