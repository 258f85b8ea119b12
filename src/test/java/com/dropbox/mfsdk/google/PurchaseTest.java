/*
 * Tests the Google Play purchase flow end to end with a local SdkServer and Robolectric
 * activities. OpenPayCenter starts GPBridgeActivity, and an approved purchase is handed to the
 * Recorder. The game then reports it with initiateExtInfo, which leads to the server order being
 * paid, notified once and consumed. Other tests cover pay after a failed init, a cancelled store
 * sheet, a server that has lost the order, a purchase left by a signed-out account, and price
 * lookups. Login is kept out of setUp so that one test can init against a stopped server.
 */
package com.dropbox.mfsdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.MF;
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
        Sdk.reset();
        // BillingClient and FirebaseAnalytics statics are cleared so that the owned purchases and
        // the logged events counted below come only from this test.
        BillingClient.reset();
        FirebaseAnalytics.reset();
        BillingClient.setProduct("gems_500", "$4.99", 4_990_000, "USD");
        server = Sdk.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * AppInit must come before Sdk.login; tests that need a different start call these steps
     * themselves.
     */
    private void login() {
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
        Sdk.login(game, recorder);
    }

    /** OpenPayCenter as the game calls it; the system then starts the bridge it asked for. */
    private GPBridgeActivity pay(String sku) {
        // Intents the game started for other screens are skipped until the bridge's turns up. The
        // bridge is checked to carry the requested SKU and returned, so tests can assert that it
        // finished.
        MFSdk.getInstance().OpenPayCenter(game, sku, "4.99", "role 7");
        Intent intent = shadowOf(game).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(GPBridgeActivity.class.getName())) {
            intent = shadowOf(game).getNextStartedActivity();
        }
        assertEquals(sku, intent.getStringExtra("sku"));
        return Robolectric.buildActivity(GPBridgeActivity.class, intent).setup().get();
    }

    @Test
    public void purchaseIsOrderedVerifiedAndConsumed() {
        server.config.put("dr_limit", "3");
        login();
        BillingClient.approveNextPurchase();
        GPBridgeActivity bridge = pay("gems_500");
        // The order is cached under Google plus the SKU as soon as the bridge is up, before the
        // purchase has even been delivered.
        assertNotNull(OrderCacheStore.load(game, "Googlegems_500"));

        Sdk.waitFor(() -> !recorder.purchases.isEmpty());
        // Completion is checked on every side: onSuccess 3, an empty owned list, a paid order with
        // exactly one notify, the finishing bridge and the removed cache entry.
        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(0));
        Sdk.waitFor(() -> recorder.find("onSuccess 3") != null);
        Sdk.waitFor(() -> BillingClient.getOwnedPurchases().isEmpty());

        SdkServer.Order order = server.orders.values().iterator().next();
        assertTrue(order.paid);
        assertEquals(1, order.notifyCount);
        // substring(12) drops the 12-character prefix "onSuccess 3 ", leaving the JSON payload
        // whose orderId must match the server's order.
        JSONObject result = JSON.parseObject(recorder.find("onSuccess 3").substring(12));
        assertEquals(order.orderId, result.getString("orderId"));
        assertTrue(bridge.isFinishing());
        assertNull(OrderCacheStore.load(game, "Googlegems_500"));
        List<String> events = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getLoggedEvents()) {
            events.add(e.name);
        }
        // Exactly one pay event and one purchase_sev event must be logged for one completed
        // purchase.
        assertEquals(1, events.stream().filter("pay"::equals).count());
        assertEquals(1, events.stream().filter("purchase_sev"::equals).count());
    }

    @Test
    public void payAfterAFailedInitIsRefused() {
        // With the server stopped, initAndLogin fails with 201, and OpenPayCenter afterwards
        // reports 3002.
        server.stop();
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
        MFSdk.getInstance().initAndLogin(game, "1001", "google", recorder);
        Sdk.waitFor(() -> recorder.find("onFailed 1 201") != null);
        MFSdk.getInstance().OpenPayCenter(game, "gems_500", "4.99", "");
        Sdk.waitFor(() -> recorder.find("onFailed 3 3002") != null);
    }

    @Test
    public void cancelledOrUnverifiedPurchasesFail() throws Exception {
        login();
        // The player backs out of the store's sheet.
        GPBridgeActivity bridge = pay("gems_500");
        // No purchase was approved, so the sheet answers USER_CANCELED. The trailing space in the
        // match stops a longer code with the same leading digits from matching. A cancelled sheet
        // leaves no order on the server.
        Sdk.waitFor(() -> recorder.find("onFailed 3 " + BillingClient.BillingResponseCode.USER_CANCELED + " ") != null);
        assertTrue(bridge.isFinishing());
        assertTrue(server.orders.isEmpty());

        // Paid, but the server no longer knows the order when notified: 21001 and the order log.
        BillingClient.approveNextPurchase();
        pay("gems_500");
        Sdk.waitFor(() -> !recorder.purchases.isEmpty());
        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(0));
        // The server's answer waits on the main looper, which runs again only once the order is gone.
        long end = System.currentTimeMillis() + 10_000;
        // Waits on wall-clock time (10 ms steps, up to 10 s) because the looper cannot be run
        // while the order must still exist. Once the order is recorded, it is cleared so the
        // notify finds nothing.
        while (server.orders.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        String orderId = server.orders.keySet().iterator().next();
        server.orders.clear();
        Sdk.waitFor(() -> recorder.find("onFailed 3 21001") != null);
        Sdk.waitFor(() -> !server.logs.isEmpty());
        // The failure log sent to the server carries the server's order id, errno 21001, the
        // amount string passed to OpenPayCenter, and the store's own order id.
        Map<String, String> log = server.logs.get(0);
        assertEquals(orderId, log.get("order_id"));
        assertEquals("21001", log.get("errno"));
        assertEquals("4.99", log.get("amount"));
        assertEquals(recorder.purchases.get(0).getOrderId(), log.get("orderId"));
        assertNull(recorder.find("onSuccess 3"));
    }

    @Test
    public void anotherUsersPendingOrderIsLeftAlone() {
        login();
        BillingClient.approveNextPurchase();
        pay("gems_500");
        Sdk.waitFor(() -> !recorder.purchases.isEmpty());
        // Another account signs in on the device (the login screen's answer) before the order is made.
        SdkServer.User bob = server.registerAccount("bob_player", "secret12", "bob@example.com");
        // Sends a login answer with request code 2 straight to the SDK's listener, which signs
        // another account in without going through the login screen.
        MF.mfContext.listener.onSuccess(2, "{\"username\":\"bob_player\",\"uuid\":\"" + bob.uuid
                + "\",\"user_type\":\"MBean\",\"new\":0,\"status\":1}");
        Sdk.waitFor(() -> recorder.find("onSuccess 2") != null);

        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(0));
        // Reported under the wrong account, the purchase stays owned: nothing is consumed and no
        // order is made for that user.
        assertEquals(1, BillingClient.getOwnedPurchases().size());

        // Its owner comes back and completes it; the other account made no order meanwhile.
        MF.mfContext.listener.onSuccess(2, recorder.find("onSuccess 1").substring(12));
        Sdk.waitFor(() -> recorder.calls.stream().filter(c -> c.startsWith("onSuccess 2")).count() == 2);
        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(0));
        Sdk.waitFor(() -> recorder.find("onSuccess 3") != null);
        // A single server order shows that the other account made none.
        assertEquals(1, server.orders.size());
        assertNull(recorder.find("onFailed 3"));
        Sdk.waitFor(() -> BillingClient.getOwnedPurchases().isEmpty());
    }

    @Test
    public void priceInfoListsFormattedPrices() {
        login();
        // vip_month is added at NT$150, which is 150,000,000 millionths in TWD.
        BillingClient.setProduct("vip_month", "NT$150", 150_000_000, "TWD");
        List<String> answers = new ArrayList<>();
        MF.OnSkuPriceInfoCallback callback = new MF.OnSkuPriceInfoCallback() {
            @Override
            public void onSuccess(Map<String, String> prices) {
                // A TreeMap sorts the SKUs, so the string form compares stably whatever order the
                // prices arrive in.
                answers.add(new java.util.TreeMap<>(prices).toString());
            }

            @Override
            public void onField(Throwable throwable) {
                answers.add("onField");
            }
        };
        // unknown is missing from the expected map: a SKU the store does not list is left out
        // rather than failing the whole lookup.
        MFSdk.getInstance().getManageSkuPriceInfo(game, new ArrayList<>(List.of("gems_500", "vip_month", "unknown")), callback);
        MFSdk.getInstance().getSubscriptSkuPriceInfo(game, new ArrayList<>(List.of("vip_month")), callback);
        Sdk.waitFor(() -> answers.size() == 2);
        // The next store query answers SERVICE_UNAVAILABLE, which reaches the callback as onField.
        // The expected list relies on the three answers arriving in call order.
        BillingClient.failNext(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        MFSdk.getInstance().getManageSkuPriceInfo(game, new ArrayList<>(List.of("gems_500")), callback);
        Sdk.waitFor(() -> answers.size() == 3);
        assertEquals(List.of("{gems_500=$4.99, vip_month=NT$150}", "{vip_month=NT$150}", "onField"), answers);
    }
}
