/*
 * Models the car's answer to a remote function, built either by decode from a received payload or
 * directly for encoding. Encoding writes the 6-byte payload and seals it behind the tagged header.
 */
package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.MessageId

import java.nio.ByteBuffer

/**
 * The car's answer to a remote function. Payload: request id (4 bytes), function (1), result code (1).
 */
class MessageRemoteFunctionAnswer(
    operatorId: String,
    vehicleId: String,
    requestId: ByteArray,
    val function: MessageRemoteFunction.Function?,
    val resultCode: Int
) : MessageProtocol() {
    /**
     * Copied so that later changes to the caller's array do not alter this answer.
     */
    val requestId: ByteArray = requestId.clone()

    init {
        header = MessageHeader(MessageType.REMOTE_FUNCTION_ANSWER, 0, operatorId, vehicleId)
        messageId = MessageId(0L, operatorId.toLong(), vehicleId.toLong())
    }

    /**
     * An unknown function is written as code 0, and the result code is cut to its low byte, so 300
     * goes out as 44.
     */
    override fun encoded(): ByteArray = header.seal(
        ByteBuffer.allocate(6).put(requestId).put((function?.code ?: 0).toByte()).put(resultCode.toByte()).array()
    )

    companion object {
        internal fun decode(header: MessageHeader, payload: ByteArray): MessageRemoteFunctionAnswer? {
            // Bytes past the sixth are ignored; an unknown function byte still yields an answer,
            // with a null function.
            if (payload.size < 6) return null
            return MessageRemoteFunctionAnswer(
                header.operatorId, header.vehicleId, payload.copyOfRange(0, 4),
                MessageRemoteFunction.Function.fromCode(payload[4].toInt() and 0xFF), payload[5].toInt() and 0xFF
            )
        }
    }
}
