/*
 * Robolectric tests of what the SDK reports to the AppsFlyer, Facebook and Firebase analytics
 * libraries and to the server's event endpoint. Each test starts from a reset SDK and a new local
 * server, initializes the SDK with USD, and clears the events the three libraries have recorded.
 * logged() then flattens those records into one string, so a whole sequence of events is compared
 * in a single assertion.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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

import java.util.stream.Collectors;
import java.util.stream.Stream;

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
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is the currency purchases are logged in.
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
        // Cleared after AppInit so that anything AppInit records is not part of a test's expected
        // string.
        resetLogs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        Recorder recorder = new Recorder();
        // The recorder is never read, because these tests only look at what login logged.
        Sdk.login(activity, recorder);
    }

    private static void resetLogs() {
        AppsFlyerLib.reset();
        AppEventsLogger.reset();
        FirebaseAnalytics.reset();
    }

    /** What each analytics SDK logged: "appsflyer names | facebook events | firebase names and values". */
    private static String logged() {
        // Builds one stream per library, joins each with ", ", then joins the three with " | ". A
        // library with no events yields an empty segment, for example "af_login |  | login".
        return Stream.of(AppsFlyerLib.getLoggedEvents().stream().map(e -> e.name),
                AppEventsLogger.getLoggedEvents().stream().map(Object::toString),
                FirebaseAnalytics.getLoggedEvents().stream().map(e -> e.name + (e.params == null ? "" : " " + e.params.get("value"))))
                .map(s -> s.collect(Collectors.joining(", "))).collect(Collectors.joining(" | "));
    }

    /** The analytics token of the first event of that name sent for that server, or null. */
    private String tokenOf(String name, String serverId) {
        // Filters on data.server_id, so events sent for other servers are skipped.
        return server.events(name).stream().filter(e -> serverId.equals(e.getJSONObject("data").getString("server_id")))
                .map(e -> e.getString("token")).findFirst().orElse(null);
    }

    @Test
    public void loginEventsAndServerEventsCarryTheAnalyticsToken() {
        login();
        // A first login both registers and logs in, so each library receives two events.
        assertEquals("af_complete_registration, af_login | fb_mobile_complete_registration, Login | sign_up, login", logged());

        CacheStore store = CacheStore.getInstance(activity);
        // Waited for first so that the token the events should carry is already known.
        Sdk.waitFor(() -> store.getString("xtj_token") != null);
        MFSdk.getInstance().updateUserInfo(activity, "S2", "Server 2", "role-9", false);
        MFSdk.getInstance().adStartEvent(activity, "reward", "ad-1");
        MFSdk.getInstance().adCompleteEvent(activity, "reward", "ad-1");
        // The events are sent asynchronously, so each one is awaited before its token is compared
        // with the cached one.
        for (String name : new String[]{"entered", "ad_start", "ad_complete"}) {
            Sdk.waitFor(() -> tokenOf(name, "S2") != null);
            assertEquals(store.getString("xtj_token"), tokenOf(name, "S2"));
        }

        // The device's user is no longer new: logging in again is a login only.
        resetLogs();
        login();
        assertEquals("af_login | Login | login", logged());
    }

    @Test
    public void gameEventsReachTheAnalyticsSdksUnlessStatisticsAreOff() {
        MFSdk.getInstance().tutorialCompletionEvent(activity);
        MFSdk.getInstance().LogEvent(activity, "level_10");
        // The expected string also shows that tutorialCompletionEvent reaches AppsFlyer and
        // Facebook but not Firebase, and that level_11 reaches none of the three.
        MFSdk.getInstance().setStatistics(false);
        MFSdk.getInstance().LogEvent(activity, "level_11");
        assertEquals("af_tutorial_completion, level_10 | fb_mobile_tutorial_completion, level_10 | level_10", logged());
    }

    @Test
    public void purchasesAreLoggedOncePerTransactionAndTheLtvLimitIsReported() {
        server.config.put("dr_limit", "10");
        login();
        resetLogs();
        Analytics analytics = Analytics.getInstance();
        analytics.logPurchase(activity, "GPA.1", 8.0);
        // The repeated transaction id GPA.1 is logged only once in each library.
        analytics.logPurchase(activity, "GPA.1", 8.0);
        assertEquals("af_purchase | purchase value=8.0 currency=USD | pay 8.0", logged());

        // 8 + 5 crosses the limit: the whole LTV is reported, and later each purchase's own amount.
        analytics.logPurchase(activity, "GPA.2", 5.0);
        analytics.logPurchase(activity, "GPA.3", 4.0);
        // Index 2 after splitting on " | " is the Firebase segment. pay is logged for every
        // purchase, while purchase_sev starts at the purchase that crosses the limit of 10.
        assertEquals("pay 8.0, pay 5.0, purchase_sev 13.0, pay 4.0, purchase_sev 4.0", logged().split(" \\| ")[2]);
    }

    @Test
    public void purchasesOfTheSandboxVersionAreSandboxPayOnly() {
        // With sandbox_version set to 1.0 in the server config, the expected string shows that
        // each library receives only a SandboxPay event.
        server.config.put("sandbox_version", "1.0");
        login();
        resetLogs();
        Analytics.getInstance().logPurchase(activity, "GPA.7", 3.0);
        assertEquals("SandboxPay | SandboxPay value=3.0 | SandboxPay 3.0", logged());
    }
}
