package de.torralix.fleetbutler.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import de.torralix.fleetbutler.R

/**
 * Creates the notification channels the app posts to; on API 26+ a notification without its
 * channel is not shown.
 */
object NotificationsHelper {

    const val CAR_CONNECTION_NOTIFICATIONS_CHANNEL = "CAR_CONNECTION_NOTIFICATIONS_CHANNEL"

    @JvmStatic
    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CAR_CONNECTION_NOTIFICATIONS_CHANNEL,
            context.getString(R.string.notification_channel_car_connection),
            NotificationManager.IMPORTANCE_LOW
        )
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
