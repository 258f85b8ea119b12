/*
 * Robolectric tests of the bind screen that turns a logged-in visitor into an account, either
 * through the sign-up form or through Google or Facebook. Each test starts a fake SdkServer with
 * google and facebook in login_portal, logs a game activity in as a visitor, calls bindAccount and
 * drives the MFActivity it starts through the AccountScreens helpers. Results are read from the
 * Recorder's lines such as "onSuccess 4" and "onFailed 4 <code> <message>", from the users the
 * server stores, and from AppConfig.userType. The GoogleSignIn and LoginManager stubs hold static
 * state, so it is reset before each test.
 */
package com.dropbox.mfsdk.view;

import static com.dropbox.mfsdk.view.AccountScreens.agree;
import static com.dropbox.mfsdk.view.AccountScreens.click;
import static com.dropbox.mfsdk.view.AccountScreens.error;
import static com.dropbox.mfsdk.view.AccountScreens.string;
import static com.dropbox.mfsdk.view.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dropbox.mfsdk.MFSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.veltevio.h5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import app.api.AppConfig;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class RegisterViewTest {
    /**
     * A fresh server is started for each test and stopped in tearDown, so accounts never carry
     * over between tests.
     */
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
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MFActivity openBind() {
        // The game is logged in as a visitor, and only a visitor may open the bind screen.
        game = AccountScreens.loggedInGame(recorder);
        MFSdk.getInstance().bindAccount(game);
        MFActivity bind = AccountScreens.started(game);
        // The agreement box starts ticked, because an unticked box stops sign-up with a toast
        // before any field check.
        agree(bind, true);
        return bind;
    }

    /**
     * Each call fills all four fields and then presses sign_up, so each call is exactly one submit
     * attempt.
     */
    private static void fill(Activity a, String account, String email, String password, String again) {
        type(a, R.id.account, account);
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        type(a, R.id.re_password, again);
        click(a, R.id.sign_up);
    }

    @Test
    public void goodFormBindsTheVisitorAndHidesTheBindEntry() {
        MFActivity bind = openBind();
        assertEquals("Visitor", AppConfig.userType);
        fill(bind, "newbie01", "nb@mail.com", "secret1", "secret1");
        // Binding goes through the server asynchronously, so the test polls the recorder for the
        // callback.
        Sdk.waitFor(() -> recorder.find("onSuccess 4") != null);

        assertTrue(recorder.find("onSuccess 4").contains("\"username\":\"newbie01\""));
        assertEquals("MBean", server.user("newbie01").userType);
        assertEquals("nb@mail.com", server.user("newbie01").email);
        // loadUserInfo shows the float bind entry only for a visitor
        assertEquals("MBean", AppConfig.userType);
        assertTrue(bind.isFinishing());

        // A non-visitor is refused, and no bind screen opens.
        shadowOf(game).clearNextStartedActivities();
        MFSdk.getInstance().bindAccount(game);
        Sdk.waitFor(() -> recorder.find("onFailed") != null);
        // After the bind, the user is no longer a visitor and is refused with code 4003.
        assertEquals("onFailed 4 4003 Non-visitor can not bind.", recorder.find("onFailed"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void eachCheckShowsItsMessage() {
        MFActivity bind = openBind();
        agree(bind, false);
        fill(bind, "newbie01", "", "secret1", "secret1");
        // With the agreement unticked, only the agreement toast appears.
        assertEquals(bind.getString(R.string.toast_agreement_lucy), ShadowToast.getTextOfLatestToast());

        agree(bind, true);
        // Each row holds account, e-mail, password, repeated password and the name of the expected
        // error string. Five and nineteen characters are refused for both account and password,
        // while eighteen pass in the next test.
        String[][] refused = {{"abcde", "", "secret1", "secret1", "account_invalid"},
                {"a234567890123456789", "", "secret1", "secret1", "account_invalid"},
                {"newbie01", "nb@mail", "secret1", "secret1", "email_invalid"},
                {"newbie01", "nb@mail.com", "12345", "12345", "password_invalid"},
                {"newbie01", "", "a234567890123456789", "a234567890123456789", "password_invalid"},
                {"newbie01", "nb@mail.com", "secret1", "secret2", "password_inconsistency"}};
        for (String[] c : refused) {
            fill(bind, c[0], c[1], c[2], c[3]);
            // The assertion message joins the row with "/" so a failure names its case.
            assertEquals(String.join("/", c), string(bind, c[4]), error(bind));
        }
        // Every refusal happens on the device: no bind request reached the server.
        assertTrue(server.requests("/rest/v3/bind").isEmpty());
    }

    @Test
    public void takenAccountFailsWithTheServersMessage() {
        // Registers the account name beforehand, so the server refuses the bind as taken.
        server.registerAccount("a23456789012345678", "other1", null);
        MFActivity bind = openBind();
        // 18 characters and no e-mail pass the form
        fill(bind, "a23456789012345678", "", "b23456789012345678", "b23456789012345678");
        Sdk.waitFor(() -> recorder.find("onFailed") != null);

        assertEquals("onFailed 4 " + SdkServer.ACCOUNT_TAKEN + " Account already exists", recorder.find("onFailed"));
        assertEquals("Account already exists", error(bind));
        // A refused bind leaves device-1's record as a visitor.
        assertEquals("Visitor", server.visitors.get("device-1").userType);
    }

    @Test
    public void googleBindsThroughSignInAndFacebookCancelReports4009() {
        MFActivity bind = openBind();
        click(bind, R.id.login_facebook);
        // Delivers a cancelled Facebook login result under request code 64206. That has to surface
        // as code 4009 both in the callback and on the screen.
        bind.onActivityResult(64206, Activity.RESULT_CANCELED, new Intent());
        Sdk.waitFor(() -> recorder.find("onFailed") != null);
        assertEquals("onFailed 4 4009 Facebook login cancel", recorder.find("onFailed"));
        assertEquals("Facebook login cancel", error(bind));

        // Queues the account that the stubbed Google sign-in hands back.
        GoogleSignIn.setNextAccount(new GoogleSignInAccount("g-5", "g5@mail.com", "Gus", "id-token"));
        click(bind, R.id.login_google);
        IntentForResult signIn = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(1009, signIn.requestCode);
        shadowOf(bind).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        Sdk.waitFor(() -> recorder.find("onSuccess 4") != null);

        // The bind updates device-1's visitor record in place with the Google user type, id,
        // e-mail and name.
        SdkServer.User bound = server.visitors.get("device-1");
        assertEquals("Google", bound.userType);
        assertEquals("g-5", bound.platformId);
        assertEquals("g5@mail.com", bound.email);
        assertEquals("Gus", bound.nickname);
    }

    @Test
    public void messengerLoginThatCannotStartFailsOnTheBindScreen() {
        // With with_messenger set to "1", the Facebook button is expected to fail at once with
        // 208, with no activity result at all.
        server.config.put("with_messenger", "1");
        MFActivity bind = openBind();
        click(bind, R.id.login_facebook);
        Sdk.waitFor(() -> recorder.find("onFailed") != null);
        assertEquals("onFailed 4 208 Invalid facebook page id!", recorder.find("onFailed"));
        assertEquals("Invalid facebook page id!", error(bind));
    }
}
