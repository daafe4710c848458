package ch.landerel.ccorebtlib.messaging

import android.content.Context

import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.utils.Converter
import ch.landerel.ccorebtlib.utils.Logger

import java.util.Date

/**
 * A car notification handed to the service job listener, with the car it came from and when.
 */
class Notification(item: MessageNotification, context: Context) {
    val carIdentifier: CarIdentifier = item.kMessageId.carIdentifier
    val data: ByteArray = item.data
    val receivedAt = Date()

    init {
        Logger.getInstance(context).debug("Notification", "Notification of car $carIdentifier: ${Converter.bytesToHex(data)}")
    }
}
