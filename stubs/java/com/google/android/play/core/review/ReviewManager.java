// Stand-in for Play Core's ReviewManager: both flows succeed at once, and launched flows are
// counted for tests (getLaunchCount, reset).
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private static int launchCount;

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        // Always succeeds here, unlike Play Core, whose request can fail.
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (reviewInfo == null) {
            return Task.forException(new IllegalArgumentException("reviewInfo is null"));
        }
        synchronized (ReviewManager.class) {
            launchCount++;
        }
        Log.i("ReviewManagerStub", "Review flow launched from " + activity);
        return Task.forResult(null);
    }

    // ---- Test hooks ----

    /** Number of review flows launched since the last reset. */
    public static synchronized int getLaunchCount() {
        return launchCount;
    }

    public static synchronized void reset() {
        launchCount = 0;
    }
}
