/*
 * Tests the phone-binding dialog from showAssociatePhoneDialog against a local SdkServer.
 * loginAndShow logs in, opens the dialog and runs the looper. sendCode fills the phone field and
 * waits for the button's countdown. submit enters a code and waits for the listener. One test
 * binds a phone with the right code and watches the 60-second resend lock. The other covers calls
 * before login, empty fields and a wrong code.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.mfsdk.MFSdk;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;
import java.util.*;

import app.api.AppConfig;
import sdkserver.SdkServer;
import testsupport.*;

@RunWith(RobolectricTestRunner.class)
public class AssociatePhoneDialogTest {
    private SdkServer server;
    private Activity activity;
    private Dialog dialog;
    /**
     * Each listener call is recorded as text, in order, so the sequence of results can be compared
     * as a list.
     */
    private final List<String> calls = new ArrayList<>();
    private final AssociatePhoneDialog.OnAssociatePhoneListener listener = new AssociatePhoneDialog.OnAssociatePhoneListener() {
        public void onSuccess() { calls.add("onSuccess"); }
        public void onFailed(String err) { calls.add("onFailed " + err); }
    };

    @Before
    public void setUp() {
        Sdk.reset();
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void loginAndShow() {
        Recorder r = new Recorder();
        MFSdk.getInstance().AppInit(activity.getApplication(), "gid");
        Sdk.login(activity, r);
        MFSdk.getInstance().showAssociatePhoneDialog(activity, listener);
        // The dialog is taken right after the call, then the looper runs posted work before any
        // view is read.
        dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private TextView view(String name) {
        return dialog.findViewById(id(name));
    }

    private void sendCode(String phone) {
        view("mf_et_phone").setText(phone);
        view("mf_send_code").performClick();
        // A label ending in "s", such as "60s", shows that the countdown has started.
        Sdk.waitFor(() -> view("mf_send_code").getText().toString().endsWith("s"));
    }

    private void submit(String code) {
        int before = calls.size();
        view("mf_et_verification").setText(code);
        view("tv_confirm").performClick();
        // Waits for any new listener call, since a failure counts as an answer too.
        Sdk.waitFor(() -> calls.size() > before);
    }

    @Test
    public void codeSentThenTheRightCodeBindsThePhone() {
        loginAndShow();
        ((Spinner) dialog.findViewById(id("spinner"))).setSelection(1);
        ShadowLooper.idleMainLooper();
        sendCode("91234567");
        assertEquals("A code was sent to +852 91234567", ShadowToast.getTextOfLatestToast());
        assertEquals("60s", view("mf_send_code").getText().toString());
        assertFalse(view("mf_send_code").isEnabled());
        // 61 seconds outlast the 60-second countdown, after which the button reads "Send code"
        // again and is enabled.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("Send code", view("mf_send_code").getText().toString());
        assertTrue(view("mf_send_code").isEnabled());

        // The code the server issued to this user binds the phone, closes the dialog and sets
        // phoneBind to 1.
        submit(server.phoneCode(AppConfig.username));
        assertEquals(Arrays.asList("onSuccess"), calls);
        assertFalse(dialog.isShowing());
        assertEquals(1, server.user(AppConfig.username).phoneBind);
        assertEquals("852", server.user(AppConfig.username).dialcode);
    }

    @Test
    public void notLoggedInEmptyFieldsAndAWrongCodeFail() {
        // Before login no dialog is shown, yet the listener still gets "onFailed Please login
        // first.".
        MFSdk.getInstance().showAssociatePhoneDialog(activity, listener);
        assertNull(ShadowDialog.getLatestDialog());
        loginAndShow();
        // Empty fields are refused in the dialog itself; neither the send-code nor the bind
        // endpoint is requested.
        view("mf_send_code").performClick();
        assertEquals("Please enter your phone number.", view("mf_error").getText().toString());
        view("tv_confirm").performClick();
        assertEquals("Please enter the verification code.", view("mf_error").getText().toString());
        assertTrue(server.requests("/rest/v3/bind/phone/send/code").isEmpty());
        assertTrue(server.requests("/rest/v3/bind/phone").isEmpty());

        sendCode("0912345678");
        String code = server.phoneCode(AppConfig.username);
        // Whatever code the server issued, a different six-digit code is sent, using 111111 if the
        // issued code happens to be 000000.
        submit(code.equals("000000") ? "111111" : "000000");
        assertEquals(Arrays.asList("onFailed Please login first.", "onFailed Wrong code"), calls);
        assertEquals("Wrong code", view("mf_error").getText().toString());
        assertTrue(dialog.isShowing());
        assertTrue(view("tv_confirm").isEnabled());
        // With the spinner left alone, the user's stored dialcode is 886, and the dialog stays
        // open for another try.
        assertEquals("886", server.user(AppConfig.username).dialcode);
    }
}
