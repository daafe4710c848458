// Stand-in for Google Analytics v4 (Play services + server): a tracker that sends hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Values set on the tracker go with every later hit, under the hit's own values. */
public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mValues = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        if (trackingId != null) {
            mValues.put("&tid", trackingId);
        }
    }

    /** A null value removes the key. */
    public void set(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mValues);
        hit.putAll(params);
        mAnalytics.dispatch(hit);
    }
}
