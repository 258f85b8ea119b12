/*
 * Drives the SDK's permission flow under Robolectric. A request either shows an explanation dialog
 * first or goes straight to RequestPermissionActivity, and the result chooses among the granted,
 * denied and always-denied callbacks, which are recorded in calls. The helpers simulate each step:
 * askWithDialog confirms the explanation, answer builds the started permission screen and feeds it
 * the system's result, and click checks a dialog's title, message and buttons before pressing one.
 * The explanation is passed by the resource name mf_media_permission_explain and appears as
 * EXPLAIN.
 */
package app.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.view.RequestPermissionActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String[] ASKED = {Manifest.permission.READ_MEDIA_IMAGES};
    private static final String EXPLAIN = "Uploading a file needs access to your photos and videos.";
    private static final String SETTINGS = "The permission was denied for good. Allow it in the app's settings.";
    private Activity host;
    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty list.
     */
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

    private void askWithDialog() {
        MF.requestPermissionsWithDialog(host, listener, "mf_media_permission_explain", "mf_media_permission_explain", ASKED);
        // The explanation dialog has only an OK button, which is why no is null.
        click(EXPLAIN, "OK", null, AlertDialog.BUTTON_POSITIVE);
    }

    /** The system's answer to the permission screen the SDK started. */
    private void answer(boolean grant) {
        Intent started = shadowOf(host).getNextStartedActivity();
        // The SDK's request goes through RequestPermissionActivity, started from the host.
        // Building that activity runs its permission request.
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The results fed back below must use the SDK's request code, 1002.
        assertEquals(1002, request.requestCode);
        assertArrayEquals(ASKED, request.requestedPermissions);
        // Consumes the activity the screen started, if any, so it cannot be mistaken for one the
        // host starts later.
        shadowOf(screen).getNextStartedActivity();
        if (grant) {
            // Granting in the shadow application keeps later permission checks consistent with the
            // result code passed in.
            shadowOf(host.getApplication()).grantPermissions(ASKED);
        }
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        screen.onRequestPermissionsResult(1002, ASKED, new int[]{grant ? 0 : -1});
        // The screen finishes itself after every answer.
        assertTrue(screen.isFinishing());
    }

    /** Checks the latest dialog's texts and presses one of its buttons. */
    private void click(String message, String yes, String no, int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        assertEquals(yes, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A hidden negative button counts as absent, so no is null for one-button dialogs.
        assertEquals(no, d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown() ? d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString() : null);
        d.getButton(which).performClick();
        // Lets work posted by the click, such as the next dialog or screen, run before the caller
        // continues.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantedAfterTheExplanation() {
        askWithDialog();
        answer(true);
        assertEquals(Arrays.asList("granted"), calls);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Once the permission is held, a second request reports granted at once with no new dialog
        // and no screen.
        MF.requestPermissionsWithDialog(host, listener, "mf_media_permission_explain", "mf_media_permission_explain", ASKED);
        assertEquals(Arrays.asList("granted", "granted"), calls);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void deniedIsAskedAgainUntilQuit() {
        // With the rationale flag set, a denial is an ordinary one, so the explanation returns
        // with Ask again and Quit.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(ASKED[0], true);
        askWithDialog();
        answer(false);
        click(EXPLAIN, "Ask again", "Quit", AlertDialog.BUTTON_POSITIVE);
        answer(false);
        // No callback fires while the user is still being asked.
        assertTrue(calls.isEmpty());
        click(EXPLAIN, "Ask again", "Quit", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("denied"), calls);

        // without a dialog, the answer the host forwards under the SDK's request code is told at once
        MF.requestPermissions(host, listener, ASKED);
        // 7 is not the SDK's request code, so this result is ignored.
        MF.onRequestPermissionsResult(host, 7, ASKED, new int[]{-1});
        assertEquals(1, calls.size());
        MF.onRequestPermissionsResult(host, 1002, ASKED, new int[]{-1});
        assertEquals(Arrays.asList("denied", "denied"), calls);
    }

    @Test
    public void onlyTheDeniedPermissionDecidesIfItIsForGood() {
        String[] both = {ASKED[0], Manifest.permission.READ_MEDIA_VIDEO};
        // Only the second permission has the rationale flag. The first is granted and the second
        // denied, so the denied one's flag decides the outcome: a plain denial, not always-denied.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(both[1], true);
        MF.requestPermissions(host, listener, both);
        Intent started = shadowOf(host).getNextStartedActivity();
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class, started).setup().get();
        shadowOf(host.getApplication()).grantPermissions(ASKED);
        screen.onRequestPermissionsResult(1002, both, new int[]{0, -1});
        assertEquals(Arrays.asList("denied"), calls);
    }

    @Test
    public void alwaysDeniedOffersTheSettings() {
        MF.requestPermissions(host, listener, ASKED);
        answer(false);
        // Without the rationale flag a denial counts as final, so the dialog shows SETTINGS. Ask
        // again then opens this package's app-details screen and still fires no callback.
        click(SETTINGS, "Ask again", "Quit", AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.veltevio.h5", settings.intent.getDataString());
        assertTrue(calls.isEmpty());

        askWithDialog();
        answer(false);
        // Quit on the settings dialog reports alwaysDeniedAndCancel instead of denied.
        click(SETTINGS, "Ask again", "Quit", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("alwaysDeniedAndCancel"), calls);
    }
}
