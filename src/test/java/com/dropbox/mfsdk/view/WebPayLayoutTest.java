/*
 * Robolectric tests of the web pay page, built from an MFActivity intent with "V" 103, "R" the pay
 * address and "P" the SKU. page() digs the WebPayLayout out of the content view, and js() calls a
 * bridge method by reflection with "{}", the way the page script would, then waits for the
 * activity to finish. Results are read from the Recorder as "onSuccess 3" or "onFailed 3 <code>".
 * For Google Pay, the test also checks the GPBridgeActivity intent and drives a stubbed
 * BillingClient.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.google.GPBridgeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

/** The web pay page: MFActivity V=103 with the page's JS bridge "Morefun" and the back control. */
@RunWith(RobolectricTestRunner.class)
public class WebPayLayoutTest {
    private SdkServer server;
    private final Recorder recorder = new Recorder();
    private Activity game;

    @Before
    public void setUp() {
        Sdk.reset();
        server = Sdk.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialises with "USD" and logs in, so every pay page opens for a logged-in user.
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
        Sdk.login(game, recorder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MFActivity open() {
        return open("gems_500");
    }

    private MFActivity open(String sku) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MFActivity.class)
                .putExtra("V", 103).putExtra("R", server.url() + "/pay?order=7").putExtra("P", sku);
        return Robolectric.buildActivity(MFActivity.class, intent).setup().get();
    }

    private static WebPayLayout page(MFActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on this layout: the WebPayLayout sits at child 0 of the content view's first
        // child, and its own child 0 is the WebView.
        return (WebPayLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls the page's bridge method as the page's script would. */
    private static void js(MFActivity activity, String method) throws Exception {
        WebView web = (WebView) page(activity).getChildAt(0);
        Object bridge = shadowOf(web).getJavascriptInterface("Morefun");
        Method m = bridge.getClass().getMethod(method, String.class);
        // setAccessible lets the call go through even when the bridge class itself is not public.
        m.setAccessible(true);
        m.invoke(bridge, "{}");
        // Every bridge method used here is expected to finish the activity. Waiting for that also
        // lets its callbacks run.
        Sdk.waitFor(() -> activity.isFinishing());
    }

    @Test
    public void pageAnswersThroughItsBridgeAndBackControl() throws Exception {
        MFActivity closed = open();
        assertEquals(server.url() + "/pay?order=7", shadowOf((WebView) page(closed).getChildAt(0)).getLastLoadedUrl());
        js(closed, "onClose");
        Sdk.waitFor(() -> recorder.find("onSuccess 3") != null);
        // Closing through the bridge counts as a successful payment.
        assertEquals("onSuccess 3 success", recorder.find("onSuccess 3"));

        js(open(), "onPayError");
        // A payment error reported by the page arrives as code 3006.
        Sdk.waitFor(() -> recorder.find("onFailed 3 3006") != null);

        MFActivity back = open();
        // The back control cancels with code 3008 and closes the page.
        page(back).findViewById(back.getResources().getIdentifier("back", "id", back.getPackageName())).performClick();
        Sdk.waitFor(() -> recorder.find("onFailed 3 3008") != null);
        assertTrue(back.isFinishing());

        MFActivity google = open();
        js(google, "onCallGooglePay");
        Intent next = shadowOf(google).getNextStartedActivity();
        assertEquals(GPBridgeActivity.class.getName(), next.getComponent().getClassName());
        // The SKU comes from the "P" extra, and extInfo is the argument the page passed to the
        // bridge.
        assertEquals("gems_500", next.getStringExtra("sku"));
        assertEquals("{}", next.getStringExtra("extInfo"));
    }

    @Test
    public void aReturnLinkClosesThePageOnlyOnSuccess() {
        MFActivity pay = open();
        // A return link without message=success leaves the page open.
        pay.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/return")));
        assertFalse(pay.isFinishing());
        pay.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/return?message=success")));
        assertTrue(pay.isFinishing());
    }

    /** The page gives no price, so the order takes the store's and the purchase ends in onSuccess 3. */
    @Test
    public void googlePayFromThePageEndsInSuccessWithTheStoresPrice() throws Exception {
        BillingClient.reset();
        // 9,990,000 micros is 9.99 in USD, which is the price the order is expected to take.
        BillingClient.setProduct("pass_monthly", "$9.99", 9_990_000, "USD");
        BillingClient.approveNextPurchase();
        MFActivity pay = open("pass_monthly");
        js(pay, "onCallGooglePay");
        // Building the bridge activity from the started intent runs the purchase against the
        // stubbed billing client.
        Robolectric.buildActivity(GPBridgeActivity.class, shadowOf(pay).getNextStartedActivity()).setup();
        Sdk.waitFor(() -> !recorder.purchases.isEmpty());
        // The game hands the purchase back through initiateExtInfo, and only then does the order
        // report success.
        MFSdk.getInstance().initiateExtInfo(game, recorder.purchases.get(0));
        Sdk.waitFor(() -> recorder.find("onSuccess 3") != null);
        // substring(12) skips "onSuccess 3 ", which is 9 + 1 + 1 + 1 = 12 characters, leaving the
        // order JSON.
        JSONObject order = JSON.parseObject(recorder.find("onSuccess 3").substring(12));
        assertEquals("9.99", order.getString("price"));
        assertEquals("{}", order.getString("extInfo"));
    }
}
