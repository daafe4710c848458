// Stand-in for HyperLog (com.hypertrack:hyperlog, not served): the line format of stored logs.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Subclasses override getFormattedLogMessage to change how a stored line looks. */
public class LogFormat {

    private final String mSenderName;
    private final String mOsVersion;
    private final String mDeviceUUID;

    public LogFormat(Context context) {
        mSenderName = context.getPackageName();
        mOsVersion = "Android-" + Build.VERSION.RELEASE;
        mDeviceUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getFormattedLogMessage(String logLevelName, String tag, String message, String timeStamp,
                                         String senderName, String osVersion, String deviceUUID) {
        return timeStamp + " | " + senderName + " : " + osVersion + " | " + deviceUUID + " | [" + logLevelName + "/" + tag + "]: " + message;
    }

    /** The line stored for one log call, stamped in UTC. */
    String formatLogMessage(int logLevel, String tag, String message) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String levelName = logLevel == Log.WARN ? "WARN" : logLevel == Log.INFO ? "INFO" : String.valueOf(logLevel);
        return getFormattedLogMessage(levelName, tag, message, format.format(new Date()), mSenderName, mOsVersion, mDeviceUUID);
    }
}
