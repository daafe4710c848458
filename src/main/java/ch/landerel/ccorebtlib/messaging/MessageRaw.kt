package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.KMessageId
import ch.landerel.ccorebtlib.networking.MessageId

/**
 * Bytes passed through unchanged, such as a service job payload from CCom for the car, or a message
 * from the car the decoder does not know.
 */
class MessageRaw(kMessageId: KMessageId, val data: ByteArray) : MessageProtocol() {
    init {
        header = MessageHeader(MessageType.UNKNOWN, 0, kMessageId.organisationId.toString(), kMessageId.vehicleId.toString())
        messageId = MessageId(kMessageId.identifier.toLong(), kMessageId.organisationId.toLong(), kMessageId.vehicleId.toLong())
    }

    override fun encoded(): ByteArray = data
}
