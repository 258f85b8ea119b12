/*
 * Robolectric tests for the SDK calls that open web content: user center, customer service, game
 * hub, any URL, the agreement dialog, and MFWebView's handling of app links. Most of these calls
 * start an MFActivity with extras "V", a page kind, and "R", the address. open() checks both,
 * builds the activity and confirms that its web view loaded that address. Tests steer the branches
 * by changing server config and, in some places, static fields on GlobalConfig and
 * RemoteRequestUrl directly.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.enums.AgreementType;
import com.dropbox.mfsdk.request.RemoteRequestUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.api.AppConfig;
import app.model.GlobalConfig;
import app.permission.ResourceHelper;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private SdkServer server;
    private final Recorder recorder = new Recorder();
    private Activity activity;
    private final MFSdk sdk = MFSdk.getInstance();

    @Before
    public void setUp() {
        Sdk.reset();
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialises the SDK on the application with game id "gid" before each test. Tests that
        // need a user log in themselves.
        sdk.AppInit(RuntimeEnvironment.getApplication(), "gid");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        Sdk.login(activity, recorder);
    }

    private String token() {
        // The token the fake server issued to the logged-in user, which user center and customer
        // service URLs must carry.
        return server.user(AppConfig.username).token;
    }

    /** The next MFActivity asked for, or null (the login also asks for a permission screen). */
    private Intent nextPage() {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(MFActivity.class.getName()));
        return intent;
    }

    /** Starts the page the last call asked for and checks the URL its web view loaded. */
    private MFActivity open(int v, String url) {
        Intent intent = nextPage();
        // The default of 0 makes a missing extra fail the equality check instead of passing by
        // accident.
        assertEquals(v, intent.getIntExtra("V", 0));
        assertEquals(url, intent.getStringExtra("R"));
        MFActivity page = Robolectric.buildActivity(MFActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(webIn(page.getWindow().getDecorView())).getLastLoadedUrl());
        return page;
    }

    private static WebView webIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // A depth-first search that returns the first WebView in child order. The loop condition
        // stops at once for views that are not ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webIn(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private static View find(Activity page, String id) {
        return page.findViewById(ResourceHelper.getResId(page, id));
    }

    @Test
    public void userCenterOpensInTheFloatWebViewAndCloses() {
        server.config.put("user_center", server.url() + "/uc");
        server.config.put("facebook_page", server.url() + "/fb");
        login();
        sdk.openUserCenter(activity);
        // The user center URL gains token, dv_type=0 and app_id=1001.
        MFActivity page = open(102, server.url() + "/uc?token=" + token() + "&dv_type=0&app_id=1001");
        find(page, "mf_close").performClick();
        assertTrue(page.isFinishing());
        // openFs uses the same page kind 102 but loads the facebook_page address unchanged.
        sdk.openFs(activity);
        open(102, server.url() + "/fb");
    }

    @Test
    public void customerServicePageFollowsCsCtrlAndEmptyAddressWarns() {
        server.config.put("customer", server.url() + "/cs");
        server.config.put("cs_ctrl", "1");
        login();
        sdk.openFeedback(activity);
        // With cs_ctrl "1", customer service opens as page kind 1021 with app, role and user
        // parameters and no token.
        open(1021, server.url() + "/cs?app_id=1001&app_name=H5%20Game&sname=1001&role="
                + AppConfig.username + "&uid=" + AppConfig.uuid + "&username=" + AppConfig.username);
        // Setting the static directly switches MF.feedback to page kind 102 with a token and
        // device_type=0.
        GlobalConfig.csCtrl = "0";
        MF.feedback(activity);
        open(102, server.url() + "/cs?app_id=1001&token=" + token() + "&device_type=0");

        String warning = ResourceHelper.getString(activity, "warn_notice");
        // With an empty customer address, both openFeedback and openFs show the warning instead of
        // starting a page.
        RemoteRequestUrl.Customer = "";
        sdk.openFeedback(activity);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        // Clears toasts so that the second check cannot pass on the first call's warning.
        ShadowToast.reset();
        sdk.openFs(activity);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertNull(nextPage());
    }

    @Test
    public void gameHubNeedsInitLoginAndAnAddress() {
        List<String> results = new ArrayList<>();
        MF.OnOpenGameHubListener listener = new MF.OnOpenGameHubListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailed(int code, String msg) {
                results.add(String.valueOf(code));
            }
        };
        // The calls hit three failures in order: 300 before init, 301 right after initAndLogin
        // starts and before login ends, and 303 with no hub address.
        sdk.openGameHub(activity, listener);
        sdk.initAndLogin(activity, "1001", "google", recorder);
        sdk.openGameHub(activity, listener);
        Sdk.waitFor(() -> recorder.find("onSuccess 1") != null);
        // The hub address is only checked once debug mode is off, and here it is blank.
        RemoteRequestUrl.IsDebug = false;
        RemoteRequestUrl.gameHubUrl = "";
        sdk.openGameHub(activity, listener);
        RemoteRequestUrl.gameHubUrl = server.url() + "/hub";
        sdk.openGameHub(activity, listener);
        assertEquals(List.of("300", "301", "303", "ok"), results);
        // The game hub opens as page kind 105 with the same app, role and user parameters as
        // customer service.
        MFActivity page = open(105, server.url() + "/hub?app_id=1001&app_name=H5%20Game&sname=1001&role="
                + AppConfig.username + "&uid=" + AppConfig.uuid + "&username=" + AppConfig.username);
        find(page, "back").performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void showWebViewOpensOnlyHttpAddresses() {
        // An empty URL and an ftp URL both start nothing.
        sdk.showWebView(activity, "");
        sdk.showWebView(activity, "ftp://127.0.0.1/file");
        assertNull(nextPage());
        sdk.showWebView(activity, server.url() + "/page");
        open(109, server.url() + "/page");
    }

    @Test
    public void linksThatNoInstalledAppTakesAreDropped() {
        WebView web = new MFWebView(activity);
        // Makes Robolectric resolve started intents against installed activities, so these links
        // find no app to take them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both an intent: link and a custom scheme are handled by the client rather than loaded,
        // even with no app to take them.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=wallet;end"));
        assertTrue(client.shouldOverrideUrlLoading(web, "wallet://pay"));
    }

    @Test
    public void agreementDialogLoadsTheAgreementPage() {
        login();
        // The agreement opens in a dialog, not an MFActivity, so no intent is checked.
        sdk.showAgreement(activity, AgreementType.policy);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(ResourceHelper.getResId(activity, "web_content"));
        // The agreement URL carries app_id, v_sdk and v_app as query parameters.
        assertEquals(server.url() + "/rest/v3/agreement/policy?app_id=1001&v_sdk=4.3.0P&v_app=1.0",
                shadowOf(web).getLastLoadedUrl());
        dialog.findViewById(ResourceHelper.getResId(activity, "btn_confirm")).performClick();
        assertFalse(dialog.isShowing());
    }
}
