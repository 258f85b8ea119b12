/*
 * Drives MainActivity through its EgretNativeAndroid engine as the game page would: page sends a
 * callNative JSON message and idles the main looper, and lastCall reads the latest message the
 * engine sent back. setUp clears SDK and billing state left from earlier tests, and login starts a
 * local SdkServer once per test before waiting for the page's callJS answer. Tests cover the
 * splash, login answers, actions passed to the SDK or the system as started intents, the shell's
 * own actions and overlay, and the permission flow with AuthorizeActivity.
 */
package org.egret.launcher.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.api.AppConfig;

import com.android.billingclient.api.BillingClient;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.google.GPBridgeActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.play.core.review.ReviewManager;
import com.veltevio.h5.AuthorizeActivity;
import com.veltevio.h5.MainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import sdkserver.SdkServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started by login or by a test, and stopped in tearDown only when set.
     */
    private SdkServer server;
    private MainActivity activity;
    private EgretNativeAndroid engine;

    @Before
    public void setUp() {
        // Static SDK and billing state survives between tests in the same sandbox, so it is
        // cleared before each one.
        Sdk.reset();
        BillingClient.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void start() {
        // setup takes the activity through create, start and resume, so the engine is ready when
        // read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.nativeAndroid;
    }

    /** The page calls method with string fields given as name, value pairs. */
    private void page(String method, String... fields) {
        // Values are inserted without escaping; page("goPurchase", "sku", "gem_60") sends
        // {"method":"goPurchase","sku":"gem_60"}, and an odd number of fields throws an index
        // error.
        StringBuilder json = new StringBuilder("{\"method\":\"" + method + "\"");
        for (int i = 0; i < fields.length; i += 2) {
            json.append(",\"").append(fields[i]).append("\":\"").append(fields[i + 1]).append('"');
        }
        // The engine must accept the message; idling then runs the work its handler posted.
        assertTrue(engine.sendToNative("callNative", json.append('}').toString()));
        ShadowLooper.idleMainLooper();
    }

    private String lastCall() {
        List<EgretNativeAndroid.Call> calls = engine.getCalls();
        // null when nothing has been sent to the page yet.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).toString();
    }

    private Intent nextStarted() {
        // Takes the next started intent off the shadow's queue, so each started activity is seen
        // once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void login() {
        // Reuses a server the test started itself, so config set before login still applies.
        if (server == null) {
            server = Sdk.startServer();
        }
        start();
        page("goLogin");
        // Waits until the last message to the page is a callJS, the login answer.
        Sdk.waitFor(() -> lastCall() != null && lastCall().startsWith("callJS"));
    }

    @Test
    public void startShowsTheGameWithItsSplashUntilDismissed() {
        start();
        assertEquals("https://game-cdn.example/web/index_andr2.html", engine.getUrl());
        ViewGroup root = engine.getRootFrameLayout();
        assertEquals(1, root.getChildCount());
        // At start the splash image is the root's only child.
        assertTrue(root.getChildAt(0) instanceof ImageView);
        page("dismissSplash");
        assertEquals(0, root.getChildCount());
        // A second dismissSplash finds no splash and sends nothing back.
        page("dismissSplash");
        assertNull(lastCall());
    }

    @Test
    public void pageLoginIsAnsweredThroughCallJS() {
        start();
        // The SDK answers a phone binding before login through the shell's listener.
        page("goBindPhone");
        // Before login goBindPhone fails with -1 and a message asking to log in.
        assertEquals("callJS: {\"method\":\"onBindPhone\",\"code\":-1,\"msg\":\"Please login first.\"}", lastCall());
        login();
        assertTrue(lastCall(), lastCall().startsWith("callJS: {\"method\":\"onLogin\",\"code\":0,"));
        // The answer carries the uuid the server gave device-1, the device id startServer sets.
        assertTrue(lastCall(), lastCall().contains(server.visitors.get("device-1").uuid));
        // app_id appears escaped, inside a JSON string nested in the message.
        assertTrue(lastCall(), lastCall().contains("\\\"app_id\\\":\\\"1001\\\""));
        assertEquals("google", AppConfig.channelId);
    }

    @Test
    public void sdkCodesReachTheSdk() {
        server = Sdk.startServer();
        // Set before login so the SDK receives it with its configuration.
        server.config.put("assess_ctrl", "1");
        login();
        // Drops intents started during login, so nextStarted sees only those from the page's
        // actions.
        shadowOf(activity).clearNextStartedActivities();

        page("goSwitchUser");
        // Each SDK screen is started with its code in V: 101 here, 106 for binding an account
        // below.
        assertEquals(101, nextStarted().getIntExtra("V", 0));

        // A paid purchase is answered with its order; an unknown sku fails with the store's
        // code 0, which the page gets as -1.
        BillingClient.setProduct("gem_60", "$0.99", 990_000, "USD");
        BillingClient.approveNextPurchase();
        page("goPurchase", "sku", "gem_60", "price", "0.99", "remark", "zone3");
        Intent intent = nextStarted();
        // The purchase goes through GPBridgeActivity, with price passed on and remark as extInfo.
        assertEquals(GPBridgeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0.99", intent.getStringExtra("price"));
        assertEquals("zone3", intent.getStringExtra("extInfo"));
        // Building that activity runs the purchase; the answer reaches the page asynchronously.
        Robolectric.buildActivity(GPBridgeActivity.class, intent).setup();
        Sdk.waitFor(() -> lastCall().contains("onPurchase"));
        assertTrue(lastCall(), lastCall().startsWith("callJS: {\"method\":\"onPurchase\",\"code\":0,\"data\":"));
        // The answer carries the order id the server recorded.
        assertTrue(lastCall(), lastCall().contains(server.orders.values().iterator().next().orderId));
        page("goPurchase", "sku", "gem_1", "price", "0.99");
        Robolectric.buildActivity(GPBridgeActivity.class, nextStarted()).setup();
        Sdk.waitFor(() -> lastCall().contains("Unavailable item"));
        assertTrue(lastCall(), lastCall().startsWith("callJS: {\"method\":\"onPurchase\",\"code\":-1,"));

        page("goBindAccount");
        assertEquals(106, nextStarted().getIntExtra("V", 0));

        page("invokeLog", "event", "level_up");
        assertTrue(AppEventsLogger.getLoggedEvents().toString().contains("level_up"));

        // Sharing text opens a chooser around the send intent; its result is answered with code 0,
        // even for result code 0 with no data.
        page("share", "title", "t", "text", "come play");
        intent = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("come play", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(intent, 0, null);
        assertEquals("callJS: {\"method\":\"onShare\",\"code\":0}", lastCall());
        // An imgUrl that is not a URL makes the image download fail, reported as -1 with download
        // failed.
        page("share", "imgUrl", "not a url");
        Sdk.waitFor(() -> lastCall().contains("download failed"));
        assertEquals("callJS: {\"method\":\"onShare\",\"code\":-1,\"msg\":\"download failed\"}", lastCall());

        // Counted relative to the earlier total, since the launch count outlives a test.
        int reviews = ReviewManager.getLaunchCount();
        page("review");
        assertEquals(reviews + 1, ReviewManager.getLaunchCount());

        page("showTool");
        assertTrue(MFSdk.getInstance().isFloatShowing());
    }

    /** The shell's own codes, and the ones that name no action (nothing reaches the page). */
    @Test
    public void shellCodesStateMessagesAndOverlay() {
        start();
        // A plain sendToNative message is echoed back through sendToJS.
        assertTrue(engine.sendToNative("sendToNative", "hello"));
        assertEquals("sendToJS: Get message: hello", lastCall());
        // Cleared so the checks below prove these messages send nothing back.
        engine.clearCalls();
        assertTrue(engine.sendToNative("@onState", "{\"state\":\"running\"}"));
        // State messages are accepted even when they are not JSON.
        assertTrue(engine.sendToNative("@onState", "not json"));
        for (String method : new String[]{"goLogout", "invokeLogSimple", "executeCommand", "startMiniGame", "unknown"}) {
            page(method);
        }
        // A callNative without method is accepted and ignored.
        assertTrue(engine.sendToNative("callNative", "{\"text\":\"no method\"}"));
        assertNull(lastCall());
        assertNull(nextStarted());

        page("showToast", "text", "saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        page("copyToClipBoard", "str", "CODE42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clipboard.getText().toString());

        page("openURLBySystem", "url", "https://example.test/news");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.test/news", intent.getDataString());

        // reload tells the page through onReload.
        activity.reload();
        ShadowLooper.idleMainLooper();
        assertEquals("callJS: {\"method\":\"onReload\"}", lastCall());

        page("exitGameDialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the shell's fixed exit message; the negative button closes it.
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // The openURL overlay: one at a time, closed by web_close or the back key.
        ViewGroup root = engine.getRootFrameLayout();
        // The splash goes first, so the overlay's views are the root's only children.
        page("dismissSplash");
        page("openURL", "url", "https://example.test/notice");
        page("openURL", "url", "https://example.test/other");
        // A second openURL while one is open is ignored: the root holds one WebView and its close
        // button, and the WebView still shows the first URL.
        assertEquals(2, root.getChildCount());
        WebView web = (WebView) root.getChildAt(0);
        assertEquals("https://example.test/notice", shadowOf(web).getLastLoadedUrl());
        // The second child is the close button; clicking it removes both and destroys the WebView.
        root.getChildAt(1).performClick();
        assertEquals(0, root.getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());

        page("openURL", "url", "https://example.test/notice");
        assertTrue(root.getChildAt(1) instanceof ImageButton);
        // Back closes an open overlay without finishing; with no overlay, back finishes the
        // activity.
        back();
        assertEquals(0, root.getChildCount());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    private void back() {
        // Both down and up are sent, so handling on either event is reached.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void permissionsWithAndWithoutTheDialogAndAuthorizeActivity() {
        start();
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        String images = Manifest.permission.READ_MEDIA_IMAGES;
        // mRequestPermissions is static and is set before each request to choose what is asked.
        BaseActivity.mRequestPermissions = new String[]{storage};
        // true shows an explanation dialog first; nothing is requested until its positive button
        // is clicked.
        activity.requestPermissions(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The same request code 9990 is the one AuthorizeActivity's result is answered with below.
        assertEquals(9990, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        BaseActivity.mRequestPermissions = new String[]{images};
        // false requests at once, without the dialog.
        activity.requestPermissions(false);
        assertEquals(images, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.showAuthorizeActivity();
        Intent intent = nextStarted();
        assertEquals(AuthorizeActivity.class.getName(), intent.getComponent().getClassName());
        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
        // AuthorizeActivity requests the permission itself when it starts.
        assertEquals(images, shadowOf(authorize).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(authorize.isFinishing());
        // A denial finishes AuthorizeActivity.
        authorize.onRequestPermissionsResult(9990, new String[]{images}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(authorize.isFinishing());
    }
}
