package com.dropbox.mfsdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.MFSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.permission.OrderCacheStore;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

/** OpenPayCenter through GPBridgeActivity and BillingManager, with the game making the order. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private SdkServer server;
    private Activity game;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Sdk.reset();
        BillingClient.reset();
        FirebaseAnalytics.reset();
        BillingClient.setProduct("gems_500", "$4.99", 4_990_000, "USD");
        server = Sdk.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.out.println("CALLS " + recorder.calls);
        for (SdkServer.Call c : server.requests) System.out.println("REQ " + c);
        server.stop();
    }

    private void login() {
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
        MFSdk.getInstance().initAndLogin(game, "1001", "google", recorder);
        Sdk.waitFor(() -> recorder.find("onSuccess 1") != null);
    }

    /** OpenPayCenter as the game calls it; the system then starts the bridge it asked for. */
    private GPBridgeActivity pay(String sku) {
        MFSdk.getInstance().OpenPayCenter(game, sku, "4.99", "role 7");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(sku, intent.getStringExtra("sku"));
        return Robolectric.buildActivity(GPBridgeActivity.class, intent).setup().get();
    }

    @Test
    public void purchaseIsOrderedVerifiedAndConsumed() {
        server.config.put("dr_limit", "3");
        login();
        BillingClient.approveNextPurchase();
        GPBridgeActivity bridge = pay("gems_500");
        assertNotNull(OrderCacheStore.load(game, "Googlegems_500"));

        Sdk.waitFor(() -> !recorder.purchases.isEmpty());
        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(0));
        Sdk.waitFor(() -> recorder.find("onSuccess 3") != null);
        Sdk.waitFor(() -> BillingClient.getOwnedPurchases().isEmpty());

        SdkServer.Order order = server.orders.values().iterator().next();
        assertTrue(order.paid);
        assertEquals(1, order.notifyCount);
        JSONObject result = JSON.parseObject(recorder.find("onSuccess 3").substring(12));
        assertEquals(order.orderId, result.getString("orderId"));
        assertTrue(bridge.isFinishing());
        assertNull(OrderCacheStore.load(game, "Googlegems_500"));
        List<String> events = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getLoggedEvents()) {
            events.add(e.name);
        }
        assertEquals(1, events.stream().filter("pay"::equals).count());
        assertEquals(1, events.stream().filter("purchase_sev"::equals).count());
    }
}
