// Stand-in for Google Analytics v4 (Play services + server): writes the hits the trackers send to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * Writes every hit a tracker sends to the log instead of sending it to the analytics server;
 * nothing is written while the app has opted out.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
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

    synchronized void dispatch(Map<String, String> hit) {
        if (mAppOptOut) return;
        Log.d("GoogleAnalytics", "hit " + hit);
    }
}
