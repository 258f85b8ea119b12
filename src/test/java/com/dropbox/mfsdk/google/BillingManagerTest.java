/*
 * Runs the BillingManager recovery paths under Robolectric against a local SdkServer. Each test
 * logs a player in, buys gems_500 through OpenPayCenter and the GPBridgeActivity it starts, and
 * then reports the purchase through initiateExtInfo as a game would. The Recorder collects every
 * callback and delivered Purchase. Sdk.waitFor is used for each check because the answers arrive
 * only after the calls have returned.
 */
package com.dropbox.mfsdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.MFSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.permission.OrderCacheStore;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

/** BillingManager's branches that purchases rest on: owned products, unconsumed orders. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private SdkServer server;
    private Activity game;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Static state in Sdk and BillingClient is reset before anything else, so no product,
        // owned purchase or login leaks in from an earlier test. gems_500 is then registered at
        // $4.99 (4,990,000 millionths, in USD) before any pay call looks it up.
        Sdk.reset();
        BillingClient.reset();
        BillingClient.setProduct("gems_500", "$4.99", 4_990_000, "USD");
        server = Sdk.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
        Sdk.login(game, recorder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Calls OpenPayCenter, then drains the game's started intents until it finds the one for
     * GPBridgeActivity. It builds that bridge with the same intent, as the system would. If no
     * bridge intent was started, getNextStartedActivity returns null and getComponent throws.
     */
    private void pay() {
        MFSdk.getInstance().OpenPayCenter(game, "gems_500", "4.99", "");
        Intent intent;
        do {
            intent = shadowOf(game).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(GPBridgeActivity.class.getName()));
        Robolectric.buildActivity(GPBridgeActivity.class, intent).setup();
    }

    @Test
    public void anOwnedProductIsQueriedAgainAndCompleted() {
        // Only one purchase is approved, so the second pay can succeed only by finding the first
        // purchase still owned. The equality check proves the same Purchase came back rather than
        // a new charge.
        BillingClient.approveNextPurchase();
        pay();
        Sdk.waitFor(() -> recorder.purchases.size() == 1);
        // The game did not make the order (it was closed); buying again finds the product owned.
        pay();
        Sdk.waitFor(() -> recorder.purchases.size() == 2);
        assertEquals(recorder.purchases.get(0), recorder.purchases.get(1));
        // Reporting the redelivered copy completes the order: onSuccess 3 arrives, the owned list
        // empties and no onFailed is ever recorded.
        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(1));
        Sdk.waitFor(() -> recorder.find("onSuccess 3") != null);
        Sdk.waitFor(() -> BillingClient.getOwnedPurchases().isEmpty());
        assertNull(recorder.find("onFailed"));
    }

    @Test
    public void anUnconsumedOrderLocksItsSkuUntilThePollConsumesIt() {
        BillingClient.approveNextPurchase();
        pay();
        Sdk.waitFor(() -> recorder.purchases.size() == 1);
        Purchase purchase = recorder.purchases.get(0);
        // The consume step is made to answer ERROR once. The game still receives onSuccess 3 for
        // the order, plus an onFailed 3 carrying that code.
        BillingClient.failNext(BillingClient.BillingResponseCode.ERROR);
        MFSdk.getInstance().initiateExtInfo(game, purchase);
        Sdk.waitFor(() -> recorder.find("onFailed 3 " + BillingClient.BillingResponseCode.ERROR) != null);
        assertTrue(recorder.find("onSuccess 3") != null);

        // The purchase is still owned and unconsumed, so a new pay for the same SKU is refused
        // with 3006 before the call returns; the assertion runs without any wait.
        MFSdk.getInstance().OpenPayCenter(game, "gems_500", "4.99", "");
        assertTrue(recorder.find("onFailed 3 3006") != null);

        // The poll after login queries the owned purchase again; notified already, it is consumed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The poll redelivers the purchase. Reporting it again consumes it and removes the cached
        // order under Googlegems_500, and the server still counts one notify, not two.
        Sdk.waitFor(() -> recorder.purchases.size() == 2);
        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(1));
        Sdk.waitFor(() -> BillingClient.getOwnedPurchases().isEmpty());
        Sdk.waitFor(() -> OrderCacheStore.load(game, "Googlegems_500") == null);
        assertEquals(1, server.orders.values().iterator().next().notifyCount);

        // A token is consumed once: asking again reaches neither the store nor the game.
        int calls = recorder.calls.size();
        // A second consume of the already consumed token must add no Recorder call, even after the
        // main looper has run everything that was posted.
        BillingManager.getInstance().consume(ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build(), "gems_500");
        ShadowLooper.idleMainLooper();
        assertEquals(calls, recorder.calls.size());
    }
}
