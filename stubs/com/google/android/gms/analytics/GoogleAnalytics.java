// Stand-in for Google Analytics v4 (Play services + server): records the hits the trackers send.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit a tracker sends, in order, instead of sending it to the analytics server;
 * nothing is kept while the app has opted out.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private boolean mAppOptOut;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** A tracker set up from a tracker configuration XML (its "ga_trackingId" string). */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = mContext.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Log.w("GoogleAnalytics", "Tracker configuration " + configResId + " unreadable: " + e);
        }
        return new Tracker(this, trackingId);
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }

    synchronized void dispatch(Map<String, String> hit) {
        if (mAppOptOut) return;
        mHits.add(Collections.unmodifiableMap(hit));
        Log.d("GoogleAnalytics", "hit " + hit);
    }

    /** The hits sent so far. */
    public synchronized List<Map<String, String>> getDispatchedHits() {
        return new ArrayList<>(mHits);
    }
}
