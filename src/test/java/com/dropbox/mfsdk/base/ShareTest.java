/*
 * Exercises the SDK's share calls from the game's MainActivity, whose onActivityResult forwards
 * results to the SDK, so shadow activity results play the user's return from each share screen.
 * Every outcome is appended to calls as a string and each test compares the whole list in order.
 * The ShareDialog used here is reset in setUp and told beforehand whether its next share succeeds
 * or fails. Line shares are checked by their share URL and finished by handing a result back to
 * the started intent. The native sheet is checked through the chooser intent and its result
 * IntentSender.
 */
package com.dropbox.mfsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.myinterface.NativeShareListener;
import com.dropbox.mfsdk.myinterface.ShareCallback;
import com.facebook.share.widget.ShareDialog;
import com.veltevio.h5.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import testsupport.Sdk;

/** Shares from the game's activity, which hands its activity results to the SDK. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final List<String> calls = new ArrayList<>();
    private MainActivity activity;

    /**
     * onCancel gets its own entry, so a cancel would show up apart from a success or a failure.
     */
    private final ShareCallback callback = new ShareCallback() {
        public void onSuccess() { calls.add("onSuccess"); }
        public void onCancel() { calls.add("onCancel"); }
        public void onFailure(String message) { calls.add("onFailure " + message); }
    };

    /**
     * onShared fires when the chooser reports the picked target and onSuccess when the chooser
     * returns, so both land in calls in that order.
     */
    private final NativeShareListener sheetListener = new NativeShareListener() {
        public void onShared(ComponentName target) { calls.add("onShared " + target.getPackageName()); }
        public void onSuccess() { calls.add("onSuccess"); }
    };

    @Before
    public void setUp() {
        Sdk.reset();
        ShareDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The return from the social SDK's share screen, with its request code. */
    private void facebookReturns(int resultCode) {
        // The result goes through MainActivity's onActivityResult with no data intent; only the
        // request code and resultCode reach the SDK.
        shadowOf(activity).callOnActivityResult(64207, resultCode, null);
    }

    @Test
    public void facebookShareReportsTheSocialSdksResult() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        // A real 4 by 3 PNG on disk gives the URI overload a decodable image to hand to the share
        // screen.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        // The next share reports success with post id post-1, but the callback hears it only after
        // the activity result below.
        ShareDialog.setNextShareSuccess("post-1");
        MFSdk.getInstance().shareImageToFacebook(activity, Uri.fromFile(file), callback);
        // The bitmap the URI share produced is reused to exercise the Bitmap overload of
        // shareImageToFacebook.
        Bitmap shared = ShareDialog.getLastContent().getPhotos().get(0).getBitmap();
        facebookReturns(Activity.RESULT_OK);

        // This time the share screen reports an error, so even with RESULT_OK the callback gets
        // onFailure with that message.
        ShareDialog.setNextShareError("no network");
        MFSdk.getInstance().shareImageToFacebook(activity, shared, callback);
        facebookReturns(Activity.RESULT_OK);
        assertEquals("[onSuccess, onFailure no network]", calls.toString());
    }

    @Test
    public void lineSharesOpenLineAndSucceedOnReturn() {
        // A picture in the media store, as the gallery keeps it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "shot.png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/");
        Uri picture = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        MFSdk.getInstance().shareImageToLine(activity, picture, callback);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        String url = started.intent.getDataString();
        // The pattern accepts any absolute path ending in Pictures/ and any suffix after shot, so
        // a numbered stored name still matches.
        assertTrue(url, url.matches("https://line\\.me/R/share\\?image=/.*/Pictures/shot[^/]*\\.png"));
        // Even a cancelled return counts as success for Line shares, as the expected list shows.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[onSuccess]", calls.toString());

        MFSdk.getInstance().shareTextToLine(activity, "Join me & play", callback);
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The text is form-encoded: spaces become + and & becomes %26, so "Join me & play" cannot
        // split the query.
        assertEquals("https://line.me/R/share?text=Join+me+%26+play", started.intent.getDataString());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("[onSuccess, onSuccess]", calls.toString());
    }

    @Test
    public void nativeShareReportsTheChosenTargetAndTheReturn() throws Exception {
        MFSdk.getInstance().nativeShare(activity, "Title", "Come play", sheetListener);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));

        // The system reports the target the user picked through the chooser's IntentSender.
        IntentSender sender = started.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the IntentSender with EXTRA_CHOSEN_COMPONENT replays how the system names the
        // picked target; its delivery runs on the main looper, hence the idle before the check.
        sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.chat.app", "com.chat.app.ShareActivity")), null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("[onShared com.chat.app]", calls.toString());
        // The chooser's return then adds onSuccess after onShared.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("[onShared com.chat.app, onSuccess]", calls.toString());
    }
}
