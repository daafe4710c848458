package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.MessageId

/**
 * A message the car sends on its own, e.g. the outcome of a service job; the payload is kept as sent.
 */
class MessageNotification(operatorId: String, vehicleId: String, val data: ByteArray) : MessageProtocol() {
    init {
        header = MessageHeader(MessageType.NOTIFICATION, 0, operatorId, vehicleId)
        messageId = MessageId(0L, operatorId.toLong(), vehicleId.toLong())
    }

    override fun encoded(): ByteArray = header.seal(data)
}
