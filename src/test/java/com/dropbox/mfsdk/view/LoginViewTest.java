/*
 * Tests the login screen that switchAccount opens in MFActivity, using a local SdkServer with
 * player01 registered and the Google and Facebook portals enabled. openLogin logs the game in
 * once, asks for the screen and ticks the agreement. The AccountScreens helpers then fill and
 * click its views. The tests cover account login and the form prefilled next time, the form's
 * length and agreement rules, the device account list, the forgot-password mail, back navigation,
 * the customer page, Google and Facebook sign-in, and the policy links in three languages for both
 * regions. GoogleSignIn and LoginManager statics are reset per test, so a prepared account or
 * login never carries over.
 */
package com.dropbox.mfsdk.view;

import static com.dropbox.mfsdk.view.AccountScreens.agree;
import static com.dropbox.mfsdk.view.AccountScreens.click;
import static com.dropbox.mfsdk.view.AccountScreens.error;
import static com.dropbox.mfsdk.view.AccountScreens.string;
import static com.dropbox.mfsdk.view.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.veltevio.h5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.StringJoiner;

import app.permission.CacheStore;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {
    private SdkServer server;
    private final Recorder recorder = new Recorder();
    private Activity game;

    @Before
    public void setUp() {
        Sdk.reset();
        GoogleSignIn.reset();
        LoginManager.reset();
        server = Sdk.startServer();
        server.config.put("login_portal", "google,facebook");
        server.config.put("customer", server.url() + "/cs");
        server.registerAccount("player01", "secret1", "p1@mail.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MFActivity openLogin() {
        // The game and its login are created only on first use. Later calls in the same test reuse
        // them and the recorder, so every switch is recorded as another onSuccess 2 or onFailed 2.
        if (game == null) {
            game = AccountScreens.loggedInGame(recorder);
        }
        MFSdk.getInstance().switchAccount(game);
        MFActivity login = AccountScreens.started(game);
        agree(login, true);
        return login;
    }

    @Test
    public void accountLoginSwitchesUserAndPrefillsTheFormNextTime() {
        MFActivity login = openLogin();
        type(login, R.id.account, "player01");
        type(login, R.id.password, "secret1");
        click(login, R.id.login_more_fun);
        Sdk.waitFor(() -> recorder.find("onSuccess 2") != null);

        assertTrue(recorder.find("onSuccess 2").contains("\"username\":\"player01\""));
        assertTrue(login.isFinishing());
        // A successful switch finishes the screen and caches the token the server holds for
        // player01.
        assertEquals(server.user("player01").token, CacheStore.getInstance(login).getString("token"));
        MFActivity again = openLogin();
        // Opening the screen again fills both fields with the account and password used last time.
        assertEquals("player01", ((EditText) again.findViewById(R.id.account)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void formRulesRefuseUntickedAgreementAndLengthsOutside6To32() {
        MFActivity login = openLogin();
        agree(login, false);
        type(login, R.id.account, "player01");
        type(login, R.id.password, "secret1");
        click(login, R.id.login_more_fun);
        // With the agreement unticked, the click only shows a toast.
        assertEquals(login.getString(R.string.toast_agreement_lucy), ShadowToast.getTextOfLatestToast());

        agree(login, true);
        // Each row gives an account, a password and the expected error string name. Values of 5
        // and 33 characters are refused for either field, so the accepted length is 6 to 32.
        String[][] refused = {{"abcde", "secret1", "account_invalid"},
                {"a23456789012345678901234567890123", "secret1", "account_invalid"},
                {"player01", "12345", "password_invalid"},
                {"player01", "a23456789012345678901234567890123", "password_invalid"}};
        for (String[] c : refused) {
            type(login, R.id.account, c[0]);
            type(login, R.id.password, c[1]);
            click(login, R.id.login_more_fun);
            // The message names the failing case as account/password.
            assertEquals(c[0] + "/" + c[1], string(login, c[2]), error(login));
        }
        // No refused case reached the switch endpoint, so the rules are checked before any
        // request.
        assertTrue(server.requests("/rest/v3/switch").isEmpty());

        // 32 characters pass the form and reach the server, which refuses the password
        type(login, R.id.account, "player01");
        type(login, R.id.password, "a2345678901234567890123456789012");
        click(login, R.id.login_more_fun);
        Sdk.waitFor(() -> recorder.find("onFailed 2") != null);
        // The server's WRONG_PASSWORD code and its text reach the game through onFailed 2, and the
        // same text is shown in the form.
        assertEquals("onFailed 2 " + SdkServer.WRONG_PASSWORD + " Account or password is incorrect",
                recorder.find("onFailed 2"));
        assertEquals("Account or password is incorrect", error(login));
    }

    @Test
    public void savedAccountFromTheDeviceListLogsIn() {
        // device-1 is marked as having used player01, so the device account list can offer it.
        server.markUsed("device-1", "player01");
        MFActivity login = openLogin();
        click(login, R.id.mf_local_account);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LocalAccountDialog);
        RecyclerView list = dialog.findViewById(R.id.mf_recycler);
        list.measure(0, 0);
        // Measuring and laying the RecyclerView out makes it create its child rows, so getChildAt
        // can reach them. The adapter is expected to hold two entries, with player01 shown as
        // MBean first.
        list.layout(0, 0, 800, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.mf_account);
        assertEquals("player01(MBean)", first.getText().toString());
        // Signing in from a row sends platform MBean to the device auth endpoint, closes the
        // dialog and finishes the login screen.
        list.getChildAt(0).findViewById(R.id.mf_sign_in).performClick();
        Sdk.waitFor(() -> recorder.find("onSuccess 2") != null);

        assertFalse(dialog.isShowing());
        assertTrue(recorder.find("onSuccess 2").contains("\"username\":\"player01\""));
        assertEquals("MBean", server.requests("/rest/v3/device/auth").get(0).params.get("platform"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetMailAndReturnsToLogin() {
        MFActivity login = openLogin();
        click(login, R.id.forgot_psw);
        type(login, R.id.email, "nobody@mail.com");
        click(login, R.id.mf_next);
        Sdk.waitFor(() -> !error(login).isEmpty());
        // An unknown email keeps the forgot-password view and shows the server's error.
        assertEquals("No account uses this email", error(login));

        type(login, R.id.email, "p1@mail.com");
        click(login, R.id.mf_next);
        // For a known email the reset mail is requested and the view returns to login, which shows
        // because login_more_fun exists again.
        Sdk.waitFor(() -> login.findViewById(R.id.login_more_fun) != null);
        assertEquals(login.getString(R.string.mf_send_email_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[p1@mail.com]", server.resetRequests.toString());

        // A failed login on the login view shown now shows its error there.
        agree(login, true);
        type(login, R.id.account, "player01");
        type(login, R.id.password, "wrong01");
        click(login, R.id.login_more_fun);
        Sdk.waitFor(() -> recorder.find("onFailed 2") != null);
        // The failed login's error appears on the login view that is shown now, not the earlier
        // one.
        assertEquals("Account or password is incorrect", error(login));
    }

    @Test
    public void backGoesThroughTheScreensShownThenCloses() {
        MFActivity login = openLogin();
        click(login, R.id.forgot_psw);
        // The first back returns from forgot-password to the login view. The second, with no
        // earlier view left, finishes the activity.
        login.onBackPressed();
        assertNotNull(login.findViewById(R.id.login_more_fun));
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void serviceLinkOpensTheCustomerPage() {
        MFActivity login = openLogin();
        click(login, R.id.mf_service);
        Intent page = shadowOf(login).getNextStartedActivity();
        // The customer page opens in an activity with V set to 102. Its R extra is the configured
        // customer URL with app_id 1001, the cached token and device_type 0 appended.
        assertEquals(102, page.getIntExtra("V", -1));
        String token = CacheStore.getInstance(login).getString("token");
        assertEquals(server.url() + "/cs?app_id=1001&token=" + token + "&device_type=0", page.getStringExtra("R"));
    }

    @Test
    public void googleAndFacebookLoginThroughTheirSignInAndFacebookCancelReports2009() {
        MFActivity login = openLogin();
        GoogleSignIn.setNextAccount(new GoogleSignInAccount("g-77", "g@mail.com", "Gina", "id-token"));
        click(login, R.id.login_google);
        IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Google sign-in is started for a result with request code 1009. Returning RESULT_OK lets
        // the SDK read the prepared account, and the server then holds a Google:g-77 account with
        // that email and name.
        assertEquals(1009, signIn.requestCode);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        Sdk.waitFor(() -> recorder.find("onSuccess 2") != null);
        SdkServer.User google = server.platformAccounts.get("Google:g-77");
        assertEquals("g@mail.com", google.email);
        assertEquals("Gina", google.nickname);

        MFActivity fb = openLogin();
        click(fb, R.id.login_facebook);
        // The Facebook result goes straight to onActivityResult with request code 64206. A cancel
        // reports 2009 with its text and shows that text in the form.
        fb.onActivityResult(64206, Activity.RESULT_CANCELED, new Intent());
        Sdk.waitFor(() -> recorder.find("onFailed 2") != null);
        assertEquals("onFailed 2 2009 Facebook login cancel", recorder.find("onFailed 2"));
        assertEquals("Facebook login cancel", error(fb));

        LoginManager.setNextLogin("fb-9", "fb-token", "Fred", "f@mail.com");
        click(fb, R.id.login_facebook);
        // After a login is prepared, the same screen handles an OK result, which creates
        // Facebook:fb-9 with its email and name and finishes the screen.
        fb.onActivityResult(64206, Activity.RESULT_OK, new Intent());
        Sdk.waitFor(() -> server.platformAccounts.containsKey("Facebook:fb-9") && fb.isFinishing());
        assertEquals("f@mail.com", server.platformAccounts.get("Facebook:fb-9").email);
        assertEquals("Fred", server.platformAccounts.get("Facebook:fb-9").nickname);
    }

    @Test
    public void policyLinksCoverTheirNamesInEachLanguageAndRegion() {
        String[][] expected = {
                {"en", "Terms of Service|Privacy Policy|Rules of Conduct", "Terms of Service|Privacy Policy"},
                {"zh", "服务条款|隐私权政策|运营规则", "服务条款|隐私权政策"},
                {"ko", "이용약관|개인정보처리방침|운영정책", "이용약관|개인정보처리방침"}};
        // setQualifiers switches the app's language, and the static IsKoLocal picks the region; in
        // that region the last link is expected to be missing. finally resets IsKoLocal so later
        // tests start from the default.
        try {
            for (String[] e : expected) {
                RuntimeEnvironment.setQualifiers(e[0]);
                for (int region = 0; region < 2; region++) {
                    RemoteRequestUrl.IsKoLocal = region == 1;
                    // The language code is the assertion message, so a failure names the locale.
                    // Each pass opens a fresh login screen on the same game.
                    assertEquals(e[0], e[1 + region], links(openLogin()));
                }
            }
        } finally {
            RemoteRequestUrl.IsKoLocal = false;
        }
    }

    /**
     * Joins the text covered by each ClickableSpan in tv_policy with "|", in the order getSpans
     * returns the spans.
     */
    private static String links(Activity a) {
        Spanned text = (Spanned) ((TextView) a.findViewById(R.id.tv_policy)).getText();
        StringJoiner links = new StringJoiner("|");
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            links.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)));
        }
        return links.toString();
    }
}
