// Stand-in for HyperLog (com.hypertrack:hyperlog, not served): logcat plus a device log database.
package com.hypertrack.hyperlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Each log call at or above the log level goes to logcat and, formatted by the LogFormat, into
 * a SQLite table. The stored lines stay pending until they are exported to a file and deleted
 * (RemoteLogHelper deletes them after the server took the file). Before initialize() calls
 * only reach logcat.
 */
public final class HyperLog {

    private static final String TAG = "HyperLog";
    private static final String TABLE = "device_logs";

    private static SQLiteOpenHelper sDatabase;
    private static LogFormat sLogFormat;
    private static int sLogLevel = Log.WARN;

    private HyperLog() {
    }

    public static synchronized void initialize(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sDatabase == null) {
            sDatabase = new SQLiteOpenHelper(appContext, "com.hypertrack.common.device_logs.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, device_log TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        if (sLogFormat == null) {
            sLogFormat = new LogFormat(appContext);
        }
    }

    public static synchronized void setLogFormat(LogFormat logFormat) {
        sLogFormat = logFormat;
    }

    /** The lowest priority (android.util.Log levels) that is logged and stored. */
    public static synchronized void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    private static synchronized void log(int level, String tag, String message) {
        if (level < sLogLevel) return;
        Log.println(level, tag, message);
        if (sDatabase == null) return;
        ContentValues values = new ContentValues();
        values.put("device_log", sLogFormat.formatLogMessage(level, tag, message));
        sDatabase.getWritableDatabase().insert(TABLE, null, values);
    }

    public static synchronized boolean hasPendingDeviceLogs() {
        return sDatabase != null && DatabaseUtils.queryNumEntries(sDatabase.getReadableDatabase(), TABLE) > 0;
    }

    /**
     * Writes the pending lines, oldest first, to a new file under files/LogFiles. Null when
     * nothing is pending or the file cannot be written. With deleteLogs the lines are deleted
     * once they are in the file.
     */
    public static synchronized File getDeviceLogsInFile(Context context, boolean deleteLogs) {
        if (!hasPendingDeviceLogs()) return null;
        File dir = new File(context.getFilesDir(), "LogFiles");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File file = new File(dir, "device_logs_" + System.currentTimeMillis() + ".txt");
        long lastId = -1;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
             Cursor cursor = sDatabase.getReadableDatabase().query(TABLE, new String[]{"id", "device_log"},
                     null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                writer.write(cursor.getString(1));
                writer.write('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write device logs to " + file, e);
            file.delete();
            return null;
        }
        if (deleteLogs) {
            sDatabase.getWritableDatabase().delete(TABLE, "id <= ?", new String[]{String.valueOf(lastId)});
        }
        return file;
    }

    public static synchronized void deleteLogs() {
        if (sDatabase != null) {
            sDatabase.getWritableDatabase().delete(TABLE, null, null);
        }
    }
}
