// Stand-in for Play Core (Play Store host): makes the ReviewManager.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

/**
 * Grants every review request; the flow then completes without showing anything, as the Play
 * Store does when it decides not to show the review card. A ReviewInfo is good for one launch.
 */
public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                Task<ReviewInfo> task = new Task<>();
                task.complete(new ReviewInfo(), null);
                return task;
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Task<Void> task = new Task<>();
                if (reviewInfo.mUsed) {
                    task.complete(null, new IllegalStateException("ReviewInfo was already used"));
                } else {
                    reviewInfo.mUsed = true;
                    Log.i("ReviewManager", "In-app review flow launched from " + activity.getClass().getSimpleName());
                    task.complete(null, null);
                }
                return task;
            }
        };
    }
}
