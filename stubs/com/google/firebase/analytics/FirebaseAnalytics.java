// Stand-in for Firebase Analytics (Play services + Firebase server): writes the logged events to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes every logged event, with the user id and user properties set at that time, to the log
 * instead of uploading it. Nothing is logged while collection is disabled. Event names must be 1-40 letters,
 * digits or underscores starting with a letter and must not use a reserved prefix; other names
 * are dropped, as the SDK does.
 */
public final class FirebaseAnalytics {

    private static final Pattern EVENT_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");
    private static FirebaseAnalytics sInstance;

    private final Map<String, String> mUserProperties = new HashMap<>();
    private String mUserId;
    private boolean mCollectionEnabled = true;

    public static final class Event {
        public static final String LOGIN = "login";
        public static final String SEARCH = "search";
        public static final String SCREEN_VIEW = "screen_view";

        private Event() {
        }
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String SEARCH_TERM = "search_term";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized void setUserId(String id) {
        mUserId = id;
    }

    /** A null value removes the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            mUserProperties.remove(name);
        } else {
            mUserProperties.put(name, value);
        }
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!mCollectionEnabled) return;
        if (name == null || !EVENT_NAME.matcher(name).matches()
                || name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.w("FirebaseAnalytics", "Invalid event name dropped: " + name);
            return;
        }
        Log.d("FirebaseAnalytics", "event " + name + " " + params + " user " + mUserId + " " + mUserProperties);
    }

    /** Logged as a screen_view event for the activity, named by the screen class override or the activity's class. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString(Param.SCREEN_NAME, screenName);
        params.putString(Param.SCREEN_CLASS, screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName());
        logEvent(Event.SCREEN_VIEW, params);
    }
}
