package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.MessageId

import java.nio.ByteBuffer

/**
 * Asks the car to run a function. Payload: request id (4 bytes), function (1), parameter length (1),
 * parameters. The index is the message id; it does not go on the wire.
 */
class MessageRemoteFunction(
    index: Int,
    val function: Function,
    operatorId: String,
    vehicleId: String,
    requestId: ByteArray
) : MessageProtocol() {
    val requestId: ByteArray = requestId.clone()
    var parameters = byteArrayOf()
        private set

    init {
        header = MessageHeader(MessageType.REMOTE_FUNCTION, 0, operatorId, vehicleId)
        messageId = MessageId(index.toLong(), operatorId.toLong(), vehicleId.toLong())
    }

    enum class Function(val code: Int) {
        LOGIN(0x01), LOGOUT(0x02), END_RES(0x03);

        companion object {
            fun fromCode(code: Int): Function? = values().firstOrNull { it.code == code }
        }
    }

    fun addFunctionParameters(bytes: ByteArray) {
        parameters += bytes
    }

    override fun encoded(): ByteArray = header.seal(
        ByteBuffer.allocate(6 + parameters.size).put(requestId).put(function.code.toByte())
            .put(parameters.size.toByte()).put(parameters).array()
    )

    companion object {
        /**
         * The car's side: reads a REMOTE_FUNCTION payload; null for an unknown function or a short
         * payload.
         */
        internal fun decode(header: MessageHeader, payload: ByteArray): MessageRemoteFunction? {
            if (payload.size < 6 || payload.size < 6 + (payload[5].toInt() and 0xFF)) return null
            val function = Function.fromCode(payload[4].toInt() and 0xFF) ?: return null
            return MessageRemoteFunction(0, function, header.operatorId, header.vehicleId, payload.copyOfRange(0, 4)).apply {
                addFunctionParameters(payload.copyOfRange(6, 6 + (payload[5].toInt() and 0xFF)))
            }
        }
    }
}
