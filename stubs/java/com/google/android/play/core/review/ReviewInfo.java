// Stand-in for Play Core's ReviewInfo: an opaque token handed from requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
