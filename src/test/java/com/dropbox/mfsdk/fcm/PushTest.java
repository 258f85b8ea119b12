/*
 * Checks the push side of the SDK. The FCM token is cached and sent to the test server for the
 * logged-in user, FCMService is reachable through the messaging action, and data messages decide
 * whether a dialog appears and what its buttons do. FirebaseMessaging is reset in setUp and given
 * its next token or failure per test. FCMService is built directly with Robolectric and fed tokens
 * and RemoteMessages by hand, and dialogs are found through ShadowAlertDialog.
 */
package com.dropbox.mfsdk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.dropbox.mfsdk.MFSdk;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import app.api.AppConfig;
import app.permission.CacheStore;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private SdkServer server;
    private Activity activity;
    private FCMService service;

    @Before
    public void setUp() {
        Sdk.reset();
        FirebaseMessaging.reset();
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
        service = Robolectric.buildService(FCMService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        Recorder recorder = new Recorder();
        Sdk.login(activity, recorder);
    }

    @Test
    public void theTokenIsUploadedAndTheCachedOneWhenFetchingFails() {
        // A new token is written to CacheStore under fcm_token even before any login.
        service.onNewToken("fcm-cached");
        assertEquals("fcm-cached", CacheStore.getInstance(activity).getString("fcm_token"));

        // With fetching set to fail, login must fall back to the cached token, which the server
        // records against the user.
        FirebaseMessaging.failNextGetToken(null);
        login();
        Sdk.waitFor(() -> "fcm-cached".equals(server.fcmTokens.get(AppConfig.username)));

        FirebaseMessaging.setToken("fcm-fresh");
        // Fetching succeeds now, so the fresh token replaces the cached one both on the server and
        // in CacheStore.
        FcmPush.getToken(activity);
        Sdk.waitFor(() -> "fcm-fresh".equals(server.fcmTokens.get(AppConfig.username)));
        assertEquals("fcm-fresh", CacheStore.getInstance(activity).getString("fcm_token"));
    }

    @Test
    public void thePushServiceActionReachesFCMService() {
        // Resolving the action inside this package proves the manifest registers FCMService for
        // it.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        ResolveInfo info = activity.getPackageManager().resolveService(intent, 0);
        assertEquals(FCMService.class.getName(), info.serviceInfo.name);
    }

    /**
     * Builds a data message with is_show and url, optionally with a notification title and body,
     * delivers it and returns the latest dialog, which is still the previous one if none was
     * shown.
     */
    private AlertDialog receive(String isShow, String url, boolean withNotification) {
        Map<String, String> data = new HashMap<>();
        data.put("is_show", isShow);
        data.put("url", url);
        service.onMessageReceived(new RemoteMessage("sender-1", data,
                withNotification ? new RemoteMessage.Notification("Event", "Double rewards today") : null));
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aShownMessageOpensADialogWhoseLookButtonOpensTheUrl() {
        login();
        // An empty url gives a single OK button; the negative button exists but is GONE.
        AlertDialog dialog = receive("1", "", true);
        assertEquals("Event", shadowOf(dialog).getTitle().toString());
        assertEquals("Double rewards today", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // With a url the buttons become Ignore and Look.
        dialog = receive("1", "https://game.example/event", true);
        assertEquals("Ignore", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Look", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clears earlier starts so the next started activity is the one from the Look click.
        app.clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game.example/event", opened.getDataString());

        // Not shown: is_show "0", or no notification part.
        assertSame(dialog, receive("0", "", true));
        // Both cases return the dialog from the Look check, so assertSame proves no new dialog was
        // created.
        assertSame(dialog, receive("1", "", false));
    }
}
