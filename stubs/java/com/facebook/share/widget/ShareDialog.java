// Stand-in for the social SDK's ShareDialog. show() records the content and mode (readable by
// tests) and shows nothing. Once the dialog is both shown and has a registered callback, its
// outcome is queued on the CallbackManager and delivered when the host forwards
// onActivityResult: onCancel, unless a test first called setNextShareSuccess (onSuccess) or
// setNextShareError (onError); either setting is used by one share only.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    /**
     * Only AUTOMATIC here; the real enum also has NATIVE, WEB and FEED.
     */
    public enum Mode {
        AUTOMATIC
    }

    // Test hooks: outcome of the next share, and what was shown last.
    private static boolean nextSuccess;
    private static String nextPostId;
    private static String nextError;
    private static SharePhotoContent lastContent;
    private static Mode lastMode;

    private final Activity activity;
    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> callback;
    private boolean shown;
    private boolean delivered;
    private boolean outcomeSuccess;
    private String outcomePostId;
    private String outcomeError;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: the next share ends in onSuccess with a Result carrying this post id. */
    public static synchronized void setNextShareSuccess(String postId) {
        nextSuccess = true;
        nextPostId = postId;
        nextError = null;
    }

    /** Test hook: the next share ends in onError with this message. */
    public static synchronized void setNextShareError(String message) {
        nextSuccess = false;
        nextPostId = null;
        nextError = message;
    }

    /** Test hook: the content of the last show() call, or null. */
    public static synchronized SharePhotoContent getLastContent() {
        return lastContent;
    }

    /** Test hook: the mode of the last show() call, or null. */
    public static synchronized Mode getLastMode() {
        return lastMode;
    }

    /** Test hook: forgets the next outcome and the last shown content. */
    public static synchronized void reset() {
        nextSuccess = false;
        nextPostId = null;
        nextError = null;
        lastContent = null;
        lastMode = null;
    }

    /**
     * Opens nothing, whereas the real dialog launches the share screen.
     */
    public void show(SharePhotoContent content, Mode mode) {
        synchronized (ShareDialog.class) {
            lastContent = content;
            lastMode = mode;
            outcomeSuccess = nextSuccess;
            outcomePostId = nextPostId;
            outcomeError = nextError;
            nextSuccess = false;
            nextPostId = null;
            nextError = null;
        }
        shown = true;
        deliverWhenReady();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
        deliverWhenReady();
    }

    private void deliverWhenReady() {
        // Each dialog delivers at most one outcome: a second show() on the same instance uses up
        // the next-share setting but queues nothing, whereas the real dialog reports every share.
        if (!shown || delivered || callbackManager == null || callback == null) {
            return;
        }
        delivered = true;
        final FacebookCallback<Sharer.Result> target = callback;
        final boolean success = outcomeSuccess;
        final String postId = outcomePostId;
        final String error = outcomeError;
        callbackManager.addPendingResult(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    target.onError(new FacebookException(error));
                } else if (success) {
                    target.onSuccess(new Sharer.Result(postId));
                } else {
                    target.onCancel();
                }
            }
        });
    }
}
