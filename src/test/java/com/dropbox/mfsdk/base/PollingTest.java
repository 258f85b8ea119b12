/*
 * Drives the SDK's periodic message poll after login on Robolectric's main looper clock, checking
 * what the game's listener hears and the red dots on the float view. setUp runs reset, billing
 * reset, the server, AppInit, the listener, login and showFloatView in that order. The SdkServer
 * decides the counts each poll returns and can ban a user. The tests advance virtual time with
 * idleSeconds and then wait for the asynchronous result. Dot state is read from the logo's private
 * isShowDot field and from the menu badge's visibility.
 */
package com.dropbox.mfsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.floatview.LogoImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.api.AppConfig;
import app.permission.ResourceHelper;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {

    /**
     * Path of the poll request on the test server, used to count how many polls were made.
     */
    private static final String MESSAGES = "/rest/v3/messages";
    private SdkServer server;
    private final Recorder recorder = new Recorder();
    private final List<String> received = new ArrayList<>();
    private Activity activity;
    private View floatView;

    @Before
    public void setUp() {
        Sdk.reset();
        BillingClient.reset();
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "gid");
        // Records each report as "total cs", so a poll returning 3 and 1 is stored as "3 1".
        MFSdk.getInstance().setOnReceiveMessageListener((total, cs) -> received.add(total + " " + cs));
        Sdk.login(activity, recorder);
        MFSdk.getInstance().showFloatView(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The float view is added last to the content frame, so the last child is taken as it.
        floatView = content.getChildAt(content.getChildCount() - 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean logoDot() {
        LogoImageView logo = floatView.findViewById(ResourceHelper.getResId(activity, "logo"));
        // isShowDot is read by reflection, so renaming that field breaks this helper without a
        // compile error.
        return ReflectionHelpers.getField(logo, "isShowDot");
    }

    private int menuDot() {
        return floatView.findViewById(ResourceHelper.getResId(activity, "feedback_red_message")).getVisibility();
    }

    /** A purchase an earlier run of the game paid for and never finished, still owned. */
    private void leaveUnfinishedPurchase(String sku) {
        // The fake billing client approves the next purchase; the flow below never consumes or
        // acknowledges it, so it stays owned.
        BillingClient.approveNextPurchase();
        BillingClient client = BillingClient.newBuilder(activity).setListener((result, list) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(
                        Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(new ProductDetails(sku, "inapp", "$1", 1000000, "USD")).build()))
                        .build());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Runs the queued setup and billing callbacks so the purchase exists before the test goes
        // on.
        ShadowLooper.idleMainLooper();
    }

    private static void idleSeconds(int seconds) {
        // Advances the main looper clock and runs every task due within that span; the poll
        // schedule runs on this clock.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void pollAfterLoginTellsTheGameAndSetsTheDots() {
        server.setMessages(AppConfig.username, 3, 1);
        // The poll after login is also expected to hand this still-owned purchase to the game as
        // onPurchasesUpdate gem.
        leaveUnfinishedPurchase("gem");
        // One second is enough for the first poll after login to run.
        idleSeconds(1);
        Sdk.waitFor(() -> !received.isEmpty() && recorder.find("onPurchasesUpdate gem") != null);
        assertEquals("3 1", received.get(0));
        assertTrue(logoDot());
        assertEquals(View.VISIBLE, menuDot());
    }

    @Test
    public void zeroCountsClearTheDotsBanQuitsAndPauseStops() {
        server.setMessages(AppConfig.username, 2, 1);
        idleSeconds(1);
        Sdk.waitFor(() -> !received.isEmpty());
        assertTrue(logoDot());
        assertEquals(View.VISIBLE, menuDot());
        // The next poll comes 300 to 599 s later; zero counts clear the dot, the game hears nothing.
        server.setMessages(AppConfig.username, 0, 0);
        idleSeconds(600);
        Sdk.waitFor(() -> !logoDot());
        // Still one report: the zero-count poll cleared the dots without calling the game's
        // listener.
        assertEquals(1, received.size());
        assertEquals(View.INVISIBLE, menuDot());

        // A banned user's next poll must end the session, which the recorder shows as onQuit 7.
        server.banned.add(AppConfig.username);
        idleSeconds(600);
        Sdk.waitFor(() -> recorder.find("onQuit 7") != null);

        // While paused no poll may run: 1200 s spans at least two full poll intervals, yet the
        // count rises by exactly one after resume.
        MFSdk.getInstance().onPause(activity);
        int polls = server.requests(MESSAGES).size();
        idleSeconds(1200);
        MFSdk.getInstance().onResume(activity);
        idleSeconds(60);
        // After resume a poll comes within 60 s; exactly polls + 1 proves none ran during the
        // pause and only one after.
        Sdk.waitFor(() -> server.requests(MESSAGES).size() > polls);
        assertEquals(polls + 1, server.requests(MESSAGES).size());
    }
}
