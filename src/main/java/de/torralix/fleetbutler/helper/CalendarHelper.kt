package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import de.torralix.fleetbutler.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Date arithmetic and formats shared by the booking screens.
 */
object CalendarHelper {

    /**
     * The end that a booking starting at from gets by default: the team's suggested duration later.
     */
    @JvmStatic
    fun getSuitableRecommendedCarAvailableUntil(from: Calendar): Calendar {
        val until = from.clone() as Calendar
        until.add(Calendar.SECOND, TeamHelper.getSuggestedBookingDuration())
        return until
    }

    /**
     * Whole minutes from first to second; negative when second is earlier.
     */
    @JvmStatic
    fun getDifferenceInMinutes(first: Calendar, second: Calendar): Long =
        getDifferenceInMinutes(first.timeInMillis, second.timeInMillis)

    @JvmStatic
    fun getDifferenceInMinutes(firstMillis: Long, secondMillis: Long): Long =
        TimeUnit.MILLISECONDS.toMinutes(secondMillis - firstMillis)

    /**
     * True when value lies between from and until, both included; false if any is missing.
     */
    @JvmStatic
    fun isWithinRange(value: Calendar?, from: Calendar?, until: Calendar?): Boolean {
        if (value == null || from == null || until == null) return false
        return !value.before(from) && !value.after(until)
    }

    @JvmStatic
    fun getISO8601String(calendar: Calendar): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        format.timeZone = calendar.timeZone
        return format.format(calendar.time)
    }

    /**
     * Hands a downloaded .ics file to the calendar app.
     */
    @JvmStatic
    fun exportToSystemCalendar(activity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".provider", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("CalendarHelper", "No calendar app for ${file.name}")
        }
    }

    /** "h:mm", e.g. 3,725,000 ms gives "1:02". */
    @JvmStatic
    fun millisecondsToHoursTimeString(milliseconds: Long): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds)
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }

    /** "m:ss", e.g. 125,000 ms gives "2:05". */
    @JvmStatic
    fun millisecondsToMinutesTimeString(milliseconds: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds)
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }
}
