package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.view.RequestPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String[] ASKED = {IMAGES};
    private Activity host;
    private final List<String> calls = new ArrayList<>();
    private final MF.OnPermissionListener listener = new MF.OnPermissionListener() {
        public void onPermissionGranted() { calls.add("granted"); }
        public void onPermissionDenied() { calls.add("denied"); }
        public void onAlwaysDeniedAndCancel() { calls.add("alwaysDeniedAndCancel"); }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The system's answer to the permission screen the SDK started. */
    private void answer(boolean grant) {
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), started.getComponent().getClassName());
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals(1002, request.requestCode);
        assertArrayEquals(ASKED, request.requestedPermissions);
        if (grant) {
            shadowOf(host.getApplication()).grantPermissions(IMAGES);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog(String message, String positive, String negative) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Permission needed", shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        assertEquals(positive, d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Button no = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(negative, no.getVisibility() == Button.VISIBLE ? no.getText().toString() : null);
        return d;
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantedAfterTheExplanation() {
        MF.requestPermissionsWithDialog(host, listener, "mf_media_permission_explain", "auth_notice_setting_msg", IMAGES);
        AlertDialog explain = dialog("Uploading a file needs access to your photos and videos.", "OK", null);
        click(explain, DialogInterface.BUTTON_POSITIVE);
        answer(true);
        assertEquals(Arrays.asList("granted"), calls);

        MF.requestPermissionsWithDialog(host, listener, "mf_media_permission_explain", "auth_notice_setting_msg", IMAGES);
        assertEquals(Arrays.asList("granted", "granted"), calls);
        assertSame(explain, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void deniedIsAskedAgainUntilQuit() {
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(IMAGES, true);
        MF.requestPermissionsWithDialog(host, listener, "mf_media_permission_explain", "mf_media_permission_explain", IMAGES);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        answer(false);
        String reason = "Uploading a file needs access to your photos and videos.";
        click(dialog(reason, "Ask again", "Quit"), DialogInterface.BUTTON_POSITIVE);
        answer(false);
        assertTrue(calls.isEmpty());
        click(dialog(reason, "Ask again", "Quit"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("denied"), calls);

        // without the dialog, a denial forwarded by the host under the SDK's request code is told at once
        MF.requestPermissions(host, listener, IMAGES);
        assertTrue(shadowOf(host).getNextStartedActivity() != null);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        MF.onRequestPermissionsResult(host, 7, ASKED, denied);
        assertEquals(1, calls.size());
        MF.onRequestPermissionsResult(host, 1002, ASKED, denied);
        assertEquals(Arrays.asList("denied", "denied"), calls);
    }

    @Test
    public void alwaysDeniedOffersTheSettings() {
        MF.requestPermissions(host, listener, IMAGES);
        answer(false);
        String message = "The permission was denied for good. Allow it in the app's settings.";
        click(dialog(message, "Ask again", "Quit"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.veltevio.h5", settings.intent.getDataString());
        assertEquals(1002, settings.requestCode);
        assertTrue(calls.isEmpty());

        MF.requestPermissionsWithDialog(host, listener, "mf_media_permission_explain", "mf_media_permission_explain", IMAGES);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        answer(false);
        click(dialog(message, "Ask again", "Quit"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("alwaysDeniedAndCancel"), calls);
    }
}
