package com.dropbox.mfsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import testsupport.Sdk;

/** Sharing from the game's activity, which hands its activity results to the SDK. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** The request code the social SDK's share dialog returns with. */
    private static final int FACEBOOK_SHARE_REQUEST = 64207;

    private final List<String> calls = new ArrayList<>();
    private MainActivity activity;

    private final ShareCallback callback = new ShareCallback() {
        public void onSuccess() { calls.add("onSuccess"); }
        public void onCancel() { calls.add("onCancel"); }
        public void onFailure(String message) { calls.add("onFailure " + message); }
    };

    private final NativeShareListener sheetListener = new NativeShareListener() {
        public void onShared(ComponentName componentName) { calls.add("onShared " + componentName.getPackageName()); }
        public void onSuccess() { calls.add("onSuccess"); }
    };

    @Before
    public void setUp() {
        Sdk.reset();
        ShareDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A picture in the media store, as the gallery keeps it. */
    private Uri addPicture(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/");
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void facebookShareReportsTheSocialSdksResult() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        Uri image = Uri.fromFile(file);

        ShareDialog.setNextShareSuccess("post-1");
        MFSdk.getInstance().shareImageToFacebook(activity, image, callback);
        Bitmap shared = ShareDialog.getLastContent().getPhotos().get(0).getBitmap();
        assertNotNull(shared);
        assertTrue(calls.isEmpty());
        shadowOf(activity).callOnActivityResult(FACEBOOK_SHARE_REQUEST, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("onSuccess"), calls);

        calls.clear();
        ShareDialog.setNextShareError("no network");
        MFSdk.getInstance().shareImageToFacebook(activity, shared, callback);
        shadowOf(activity).callOnActivityResult(FACEBOOK_SHARE_REQUEST, Activity.RESULT_OK, null);
        MFSdk.getInstance().shareImageToFacebook(activity, shared, callback);
        shadowOf(activity).callOnActivityResult(FACEBOOK_SHARE_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("onFailure no network", "onCancel"), calls);
    }

    @Test
    public void lineSharesOpenLineAndSucceedOnReturn() {
        MFSdk.getInstance().shareImageToLine(activity, addPicture("shot.png"), callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2001, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        // The media store's file path of the picture.
        assertTrue(started.intent.getDataString(),
                started.intent.getDataString().matches("https://line\\.me/R/share\\?image=/.*/Pictures/shot[^/]*\\.png"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("onSuccess"), calls);

        MFSdk.getInstance().shareTextToLine(activity, "Join me & play", callback);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("https://line.me/R/share?text=Join+me+%26+play", started.intent.getDataString());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("onSuccess", "onSuccess"), calls);
    }

    @Test
    public void nativeShareReportsTheChosenTargetAndTheReturn() throws Exception {
        MFSdk.getInstance().nativeShare(activity, "Title", "Come play", sheetListener);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3002, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));

        // The system reports the target the user picked through the chooser's IntentSender.
        IntentSender sender = started.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        Intent chosen = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.chat.app", "com.chat.app.ShareActivity"));
        sender.sendIntent(activity, 0, chosen, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onShared com.chat.app"), calls);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("onShared com.chat.app", "onSuccess"), calls);

        Uri image = Uri.parse("content://com.veltevio.h5.FileProvider/share_images/a.png");
        MFSdk.getInstance().nativeShare(activity, image, sheetListener);
        started = shadowOf(activity).getNextStartedActivityForResult();
        send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotNull(started.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER));
    }
}
