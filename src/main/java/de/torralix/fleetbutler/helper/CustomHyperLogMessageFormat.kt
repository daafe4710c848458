package de.torralix.fleetbutler.helper

import android.content.Context
import com.hypertrack.hyperlog.LogFormat
import de.torralix.fleetbutler.BuildConfig

/**
 * Stored log lines carry the app version, so uploaded device logs can be told apart by release.
 */
class CustomHyperLogMessageFormat(context: Context) : LogFormat(context) {

    override fun getFormattedLogMessage(logLevelName: String?, tag: String?, message: String?, timeStamp: String?,
                                        senderName: String?, osVersion: String?, deviceUUID: String?): String =
        "$timeStamp | ${BuildConfig.VERSION_NAME} | $osVersion | [$logLevelName/$tag]: $message"
}
