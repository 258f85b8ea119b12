/*
 * Runs the SDK's start-up path end to end under Robolectric against a local SdkServer: AppInit,
 * then initAndLogin with "1001" and "google". The Recorder captures the outcome as text such as
 * "onSuccess 1 {...}". Each test resets the SDK and AppsFlyer, starts a new server and builds a
 * new activity, and tearDown restores the two static settings that tests change. The helpers wait
 * on background work: login returns the first recorded callback, and request waits until the
 * server has seen a path, then returns that call.
 */
package com.dropbox.mfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.enums.MFHostType;
import com.dropbox.mfsdk.floatwindow.FloatViewService;
import com.dropbox.mfsdk.google.BillingManager;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.view.LoadingDialog;
import com.veltevio.h5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.api.AppConfig;
import app.api.ServerApi;
import app.model.AccountList;
import app.model.GlobalConfig;
import app.permission.CacheStore;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

/** AppInit and initAndLogin as a game calls them, and the lifecycle calls and settings, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MFSdkInitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private final MFSdk sdk = MFSdk.getInstance();
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() {
        Sdk.reset();
        AppsFlyerLib.reset();
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Both are static and would otherwise leak into later tests, because
        // settingsChangeWhatInitAndLoginSetUp turns hide-nav off and switches to the us_eu
        // environment.
        AppConfig.needHideNav = true;
        RemoteRequestUrl.IsUsEu = false;
    }

    private String login() {
        // Cleared so that the first recorded call belongs to this login.
        recorder.calls.clear();
        sdk.initAndLogin(activity, "1001", "google", recorder);
        // initAndLogin answers on another thread, so the test polls for the result.
        Sdk.waitFor(() -> !recorder.calls.isEmpty());
        return recorder.calls.get(0);
    }

    private SdkServer.Call request(String path) {
        // Requests arrive asynchronously. This waits for the first request with the given path and
        // returns only that one, so later calls to the same path are not seen.
        Sdk.waitFor(() -> server.requests.stream().anyMatch(c -> c.path.equals(path)));
        return server.requests.stream().filter(c -> c.path.equals(path)).findFirst().get();
    }

    @Test
    public void initAndLoginCachesTheEntryAndLogsTheVisitorIn() {
        sdk.AppInit(app, "gid");
        // device-1 is also the key the server files the visitor under below.
        assertEquals("device-1", AppsFlyerLib.getInstance().getAndroidIdData());
        // the analytics token first: at login its request races the entry's
        AppConfig.appId = "1001";
        ServerApi.initXtj(activity);
        Sdk.waitFor(() -> CacheStore.getInstance(app).getString("xtj_token") != null);
        String call = login();
        SdkServer.User visitor = server.visitors.get("device-1");
        // The callback text after "onSuccess 1 " is JSON that carries the username.
        assertEquals(visitor.username, JSON.parseObject(call.substring("onSuccess 1 ".length())).getString("username"));
        assertEquals(visitor.username, AppConfig.username);
        assertEquals(visitor.uuid, AppConfig.uuid);

        SdkServer.Call entry = request("/rest/v3/entry");
        // The entry request carries the device id as dv_id and the SDK version name as v_sdk. A
        // version header is sent as well.
        assertEquals("device-1", entry.params.get("dv_id"));
        assertEquals(sdk.getSdkVersionName(), entry.params.get("v_sdk"));
        assertNotNull(entry.sdkVersionHeader);
        CacheStore cache = CacheStore.getInstance(app);
        // The fully qualified name is needed because the short name AppConfig already refers to
        // the imported app.api.AppConfig.
        assertTrue(cache.getObject("mf_config") instanceof app.model.AppConfig);
        assertEquals(visitor.token, cache.getString("token"));
        // The visitor becomes the first account in the account list cached under mf_account.
        assertEquals(visitor.username, cache.<AccountList>get("mf_account").getAccounts().get(0).getUsername());

        Sdk.waitFor(() -> !server.events.isEmpty());
        JSONObject event = server.events.get(0);
        assertEquals("entered", event.getString("event"));
        // token_known is true because the analytics token was cached before login.
        assertTrue(event.getBoolean("token_known"));
        assertEquals(visitor.uuid, event.getJSONObject("data").getString("uuid"));
        // setIsNeedHideNav is on by default: the game's activity is immersive again
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void bannedUserOrDeviceQuitsWith7() {
        sdk.AppInit(app, "gid");
        login();
        // Bans the username of the first login, so the second login quits with code 7 and the
        // server's message.
        server.banned.add(AppConfig.username);
        assertEquals("onQuit 7 Account banned!", login());
        // A device ban is checked too and has a message of its own.
        server.bannedDevices.add("device-1");
        assertEquals("onQuit 7 This device is banned", login());
        // Even after the main looper runs, the last login has produced only its onQuit, with no
        // further callback.
        ShadowLooper.idleMainLooper();
        assertEquals(1, recorder.calls.size());
    }

    @Test
    public void unreachableServerFailsWith201AfterTheRetries() throws Exception {
        // Counts the connections that the socket accepts and then drops, one per HTTP attempt.
        AtomicInteger attempts = new AtomicInteger();
        try (ServerSocket dead = new ServerSocket(0)) {
            // The loop ends when try-with-resources closes the socket, because accept then throws.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        dead.accept().close();
                        attempts.incrementAndGet();
                    }
                } catch (Exception ignored) {
                }
            });
            // A daemon thread, so a blocked accept never keeps the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
            sdk.AppInit(app, "gid");
            // From here on, every SDK request goes to the socket that drops every connection.
            RemoteRequestUrl.setHOST("http://127.0.0.1:" + dead.getLocalPort());
            assertEquals("onFailed 1 201 network exception!", login());
            // six rounds of ConfigLoader, each one try and three retries of the HTTP client
            Sdk.waitFor(() -> attempts.get() >= 24);
            ShadowLooper.idleMainLooper();
            // Exactly 24 after the looper runs shows that no attempt follows the failure, and the
            // next line shows the failure is reported once.
            assertEquals(24, attempts.get());
            assertEquals(1, recorder.calls.size());
        }
    }

    @Test
    public void noticeShowsInTheLoadingDialogAndForceOffGoesOn() {
        server.notice.put("content", "Version 2 is out");
        server.notice.put("href", "https://store.example/app");
        // With force on, the notice blocks login: its button opens href but the dialog stays up.
        server.notice.put("force", "on");
        sdk.AppInit(app, "gid");
        sdk.initAndLogin(activity, "1001", "google", recorder);
        Sdk.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        assertEquals("Version 2 is out", ((TextView) dialog.findViewById(R.id.modle_notice)).getText().toString());
        // notice_suer is the notice's confirm button, and it starts a view intent for href.
        dialog.findViewById(R.id.notice_suer).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/app", view.getDataString());
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        // No callback fires while a forced notice is showing.
        assertTrue(recorder.calls.isEmpty());
        // The notice on a later screen shows in a dialog of that screen.
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.initAndLogin(later, "1001", "google", recorder);
        // A different dialog object shows that the notice appears on the new activity instead of
        // being reused.
        Sdk.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With force off, the next init stores "off" in GlobalConfig.force. The confirm button
        // then closes the dialog and login finishes with onSuccess.
        server.notice.put("force", "off");
        sdk.initAndLogin(activity, "1001", "google", recorder);
        Sdk.waitFor(() -> "off".equals(GlobalConfig.force));
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.notice_suer).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // recorder.find looks up the onSuccess call, and 12 is the length of "onSuccess 1 ".
        assertEquals(AppConfig.username, JSON.parseObject(recorder.find("onSuccess 1 ").substring(12)).getString("username"));
    }

    @Test
    public void pauseStopsThePollAndResumeStartsItAfterAMinute() {
        // received[0] holds the listener's total and received[1] its cs count.
        int[] received = new int[2];
        sdk.setOnReceiveMessageListener((total, cs) -> {
            received[0] = total;
            received[1] = cs;
        });
        sdk.AppInit(app, "gid");
        login();
        // Queues 3 total and 2 cs messages for this user, to be picked up by the next poll.
        server.messages.put(AppConfig.username, new int[]{3, 2});
        BillingManager billing = BillingManager.getInstance();
        Handler poll = MF.mTaskHandler;
        // After login, the red-point poll is pending on MF.mTaskHandler.
        assertTrue(poll.hasMessages(MF.RED_POINT_HANDLE_WHAT));
        sdk.onPause(activity);
        // onPause removes the pending poll.
        assertFalse(poll.hasMessages(MF.RED_POINT_HANDLE_WHAT));
        sdk.onResume(activity);
        // onResume schedules the next poll 60 seconds out: nothing has arrived at 59 s, and the
        // sixtieth second delivers 3 and 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, received[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Sdk.waitFor(() -> received[0] == 3);
        assertEquals(2, received[1]);
        // The poll reschedules itself after each run.
        assertTrue(poll.hasMessages(MF.RED_POINT_HANDLE_WHAT));
        // onDestroy ends the billing connection: the next payment gets a manager of its own
        sdk.onDestroy(activity);
        assertNotSame(billing, BillingManager.getOrCreate(activity));
    }

    @Test
    public void settingsChangeWhatInitAndLoginSetUp() {
        // Turning statistics off before AppInit keeps AppsFlyer from starting.
        sdk.setStatistics(false);
        sdk.AppInit(app, "gid");
        assertFalse(AppsFlyerLib.getInstance().isStarted());
        sdk.setStatistics(true);
        sdk.setEnv(MFHostType.pro_us_eu);
        // setEnv(pro_us_eu) switches the request host, and server.pointSdkHere then sends requests
        // back to the local server.
        assertEquals("https://west.platform.example", RemoteRequestUrl.getHOST());
        server.pointSdkHere();
        // With single-activity off, the floating window runs in FloatViewService, which is started
        // and bound, and MF.mFM stays null.
        sdk.setSingleActivity(false);
        sdk.setIsNeedHideNav(false);
        FloatViewService service = Robolectric.setupService(FloatViewService.class);
        ComponentName name = new ComponentName(app, FloatViewService.class);
        // Registers the real service's binder so that the SDK's bindService call receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));

        assertTrue(login().startsWith("onSuccess 1 "));
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        assertNull(MF.mFM);
        assertEquals(service, MF.mFloatViewService);
        // With hide-nav off, the system UI flags stay at 0.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        // In this setup the init request carries platform "6".
        assertEquals("6", request("/api/v1/service/init").params.get("platform"));
        sdk.onDestroy(activity);
        // onDestroy stops the floating-window service again.
        assertEquals(name, shadowOf(app).getNextStoppedService().getComponent());
    }
}
