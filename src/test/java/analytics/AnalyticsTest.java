package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.MFSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.permission.CacheStore;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() {
        Sdk.reset();
        AppsFlyerLib.reset();
        AppEventsLogger.reset();
        FirebaseAnalytics.reset();
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is the currency purchases are logged in.
        MFSdk.getInstance().AppInit((Application) RuntimeEnvironment.getApplication(), "USD");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        Recorder recorder = new Recorder();
        MFSdk.getInstance().initAndLogin(activity, "1001", "google", recorder);
        Sdk.waitFor(() -> recorder.find("onSuccess 1") != null);
    }

    private static List<String> appsFlyer() {
        return AppsFlyerLib.getLoggedEvents().stream().map(e -> e.name).collect(Collectors.toList());
    }

    private static List<String> facebook() {
        return AppEventsLogger.getLoggedEvents().stream().map(Object::toString).collect(Collectors.toList());
    }

    private static List<String> firebase() {
        return FirebaseAnalytics.getLoggedEvents().stream()
                .map(e -> e.name + (e.params == null ? "" : " " + e.params.get("value")))
                .collect(Collectors.toList());
    }

    @Test
    public void loginEventsAndServerEventsCarryTheAnalyticsToken() {
        login();
        assertEquals(Arrays.asList("af_complete_registration", "af_login"), appsFlyer());
        assertEquals(Arrays.asList("fb_mobile_complete_registration", "Login"), facebook());
        assertEquals(Arrays.asList("sign_up", "login"), firebase());

        CacheStore store = CacheStore.getInstance(activity);
        Sdk.waitFor(() -> store.getString("xtj_token") != null);
        String token = store.getString("xtj_token");
        assertTrue(server.xtjTokens.containsValue(token));
        MFSdk.getInstance().updateUserInfo(activity, "S2", "Server 2", "role-9", false);
        MFSdk.getInstance().adStartEvent(activity, "reward", "ad-1");
        MFSdk.getInstance().adCompleteEvent(activity, "reward", "ad-1");
        Sdk.waitFor(() -> server.events("ad_start").size() == 1 && server.events("ad_complete").size() == 1
                && server.events("entered").stream().anyMatch(e -> "S2".equals(e.getJSONObject("data").getString("server_id"))));
        for (JSONObject event : server.events("ad_start")) assertEquals(token, event.getString("token"));
        for (JSONObject event : server.events("ad_complete")) assertEquals(token, event.getString("token"));
        JSONObject entered = server.events("entered").stream()
                .filter(e -> "S2".equals(e.getJSONObject("data").getString("server_id"))).findFirst().get();
        assertEquals(token, entered.getString("token"));
        assertEquals("Server 2", entered.getJSONObject("data").getString("server_name"));

        // The device's user is no longer new: a second login is a login only.
        login();
        assertEquals(Arrays.asList("sign_up", "login", "login"), firebase());
        assertEquals(1, Collections.frequency(appsFlyer(), "af_complete_registration"));
    }

    @Test
    public void gameEventsReachTheAnalyticsSdksUnlessStatisticsAreOff() {
        MFSdk.getInstance().tutorialCompletionEvent(activity);
        MFSdk.getInstance().LogEvent(activity, "level_10");
        assertEquals(Arrays.asList("af_tutorial_completion", "level_10"), appsFlyer());
        assertEquals(Arrays.asList("fb_mobile_tutorial_completion", "level_10"), facebook());
        assertEquals(Arrays.asList("level_10"), firebase());

        MFSdk.getInstance().setStatistics(false);
        MFSdk.getInstance().LogEvent(activity, "level_11");
        assertEquals(2, appsFlyer().size());
        assertEquals(2, facebook().size());
        assertEquals(1, firebase().size());
    }

    @Test
    public void purchasesAreLoggedOncePerTransactionAndTheLtvLimitIsReported() {
        server.config.put("dr_limit", "10");
        login();
        FirebaseAnalytics.reset();
        AppEventsLogger.reset();
        Analytics analytics = Analytics.getInstance();
        analytics.logPurchase2(activity, "GPA.1", 8.0);
        analytics.logPurchase2(activity, "GPA.1", 8.0);
        assertEquals(Arrays.asList("pay 8.0"), firebase());
        assertEquals(Arrays.asList("purchase value=8.0 currency=USD"), facebook());

        // 8 + 5 crosses the limit of 10: the whole LTV is reported; later purchases report their own amount.
        analytics.logPurchase2(activity, "GPA.2", 5.0);
        analytics.logPurchase2(activity, "GPA.3", 4.0);
        assertEquals(Arrays.asList("pay 8.0", "pay 5.0", "purchase_sev 13.0", "pay 4.0", "purchase_sev 4.0"), firebase());
        assertEquals(3, Collections.frequency(appsFlyer(), "af_purchase"));
    }

    @Test
    public void purchasesOfTheSandboxVersionAreSandboxPayOnly() {
        server.config.put("sandbox_version", "1.0");
        login();
        FirebaseAnalytics.reset();
        AppEventsLogger.reset();
        AppsFlyerLib.reset();
        Analytics.getInstance().logPurchase2(activity, "GPA.7", 3.0);
        assertEquals(Arrays.asList("SandboxPay 3.0"), firebase());
        assertEquals(Arrays.asList("SandboxPay value=3.0"), facebook());
        assertEquals(Arrays.asList("SandboxPay"), appsFlyer());
    }
}
