// Stand-in for Play Core (Play Store host): a granted in-app review request.
package com.google.android.play.core.review;

/** Good for one launchReviewFlow call. */
public final class ReviewInfo {

    boolean mUsed;

    ReviewInfo() {
    }
}
