package ch.landerel.ccorebtlib.utils

import android.content.Context
import android.util.Log

import ch.landerel.ccorebtlib.entities.User

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Library log: every line goes to the console and, from INFO up unless forced otherwise, to a log
 * file per user, which the app can read (CAppLib.getLog) or have uploaded.
 */
class Logger private constructor(context: Context) {
    enum class Level(val priority: Int) {
        DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), NONE(Log.ASSERT);

        companion object {
            fun fromCAppLibLogLevel(level: CAppLibLogLevel): Level = when (level) {
                CAppLibLogLevel.DEBUG -> DEBUG
                CAppLibLogLevel.INFO -> INFO
                CAppLibLogLevel.WARNING -> WARN
                CAppLibLogLevel.ERROR -> ERROR
                CAppLibLogLevel.NONE -> NONE
            }
        }
    }

    var forcedConsoleLogLevel: Level? = null
    var forcedFileLogLevel: Level? = null
    /**
     * Lines written after this is set go to the file of that user.
     */
    var logfileToUser: User? = null

    private val logDirectory = File(context.filesDir, "CAppLibLogs")
    private val logFile: File
        get() = File(logDirectory, "${logfileToUser?.userIdString ?: "anonymous"}.log")

    /**
     * The current log file, or null while nothing was written to it.
     */
    val logFilePreview: File?
        get() = logFile.takeIf { it.exists() }

    fun debug(tag: String, msg: String) = log(Level.DEBUG, tag, msg)
    fun info(tag: String, msg: String) = log(Level.INFO, tag, msg)
    fun warn(tag: String, msg: String) = log(Level.WARN, tag, msg)
    fun error(tag: String, msg: String) = log(Level.ERROR, tag, msg)
    fun i(tag: String, msg: String) = info(tag, msg)
    fun e(tag: String, msg: String) = error(tag, msg)

    private fun log(level: Level, tag: String, msg: String) {
        if (level >= (forcedConsoleLogLevel ?: Level.DEBUG)) {
            Log.println(level.priority, "CAppLib $tag", msg)
        }
        if (level >= (forcedFileLogLevel ?: Level.INFO)) {
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            synchronized(this) {
                logDirectory.mkdirs()
                logFile.appendText("$stamp $level [$tag] $msg\n")
            }
        }
    }

    companion object {
        /**
         * The instance once any caller has created it with a context; null before.
         */
        @Volatile
        var default: Logger? = null
            private set

        fun getInstance(context: Context): Logger = default ?: synchronized(this) {
            default ?: Logger(context.applicationContext ?: context).also { default = it }
        }
    }
}
