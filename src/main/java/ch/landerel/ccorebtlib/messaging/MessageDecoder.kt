/*
 * Dispatches a received message to the reader for its header type, and maps remote function
 * answers onto per-command responses. Header decoding comes first and rejects the whole message if
 * its tag does not match. Each type's reader then gets only the payload after the 12-byte tagged
 * header. When a reader finds the payload short or holding an unknown code, it returns null, and
 * decode keeps the original bytes as a MessageRaw for the same operator and vehicle.
 */
package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.KMessageId

/**
 * Turns received bytes into typed messages. A message whose tag does not match is dropped (null); a
 * type this side does not read stays a MessageRaw.
 */
class MessageDecoder {

    fun decode(bytes: ByteArray): MessageProtocol? {
        val header = MessageHeader.decode(bytes) ?: return null
        val payload = MessageHeader.payloadOf(bytes)
        val decoded: MessageProtocol? = when (header.protocolType) {
            MessageType.VEHICLE_DATA_RESPONSE -> MessageVehicleDataResponse.decode(header, payload)
            MessageType.REMOTE_FUNCTION -> MessageRemoteFunction.decode(header, payload)
            MessageType.REMOTE_FUNCTION_ANSWER -> MessageRemoteFunctionAnswer.decode(header, payload)
            MessageType.NOTIFICATION -> MessageNotification(header.operatorId, header.vehicleId, payload)
            MessageType.START_FILE_TRANSFER -> decodeFileTransfer(header, payload)
            MessageType.VEHICLE_DATA_REQUEST -> decodeVehicleDataRequest(header, payload)
            MessageType.UNKNOWN -> null
        }
        // This fallback is also reached for UNKNOWN types and malformed payloads; the header ids
        // parse as numbers here because MessageHeader.decode builds them with String.valueOf.
        return decoded ?: MessageRaw(KMessageId(0, header.operatorId.toInt(), header.vehicleId.toInt()), bytes)
    }

    /**
     * Chooses the response class from the answer's function; an answer whose function code matched
     * none of LOGIN, LOGOUT or END_RES carries a null function and yields no response.
     */
    fun decodeCommandAnswer(answer: MessageRemoteFunctionAnswer): CommandResponse? = when (answer.function) {
        MessageRemoteFunction.Function.LOGIN -> CommandLoginResponse(answer)
        MessageRemoteFunction.Function.LOGOUT -> CommandLogoutResponse(answer)
        MessageRemoteFunction.Function.END_RES -> CommandEndReservationResponse(answer)
        null -> null
    }

    private fun decodeFileTransfer(header: MessageHeader, payload: ByteArray): MessageProtocol? {
        if (payload.isEmpty()) return null
        return when (payload[0].toInt()) {
            // The inner ?: return null leaves decodeFileTransfer entirely, so any type byte other
            // than 0 (ALL) drops the message.
            FileTransferKind.START_REQUEST -> if (payload.size < 3) null else StartFileTransferRequest(
                header.protocolVersion, header.operatorId, header.vehicleId, payload[1].toInt() and 0xFF,
                StartFileTransferRequest.TypeOfFile.values().firstOrNull { it.code == payload[2].toInt() } ?: return null
            )
            FileTransferKind.START_RESPONSE -> if (payload.size < 3) null else
                StartFileTransferResponse(header.operatorId, header.vehicleId, payload[1].toInt() and 0xFF, payload[2].toInt() and 0xFF)
            FileTransferKind.DATA -> MessageDataTransfer(
                DataTransfer(payload.copyOfRange(1, payload.size)), header.operatorId.toInt(), header.vehicleId.toInt()
            )
            else -> null
        }
    }

    /**
     * The car's side of MessageVehicleData: request id (4 bytes), mode (1), group count (1), groups.
     */
    private fun decodeVehicleDataRequest(header: MessageHeader, payload: ByteArray): MessageProtocol? {
        // Needs the 6 fixed bytes plus as many group bytes as byte 5 says; a count of 3 requires
        // at least 9 bytes, and trailing bytes beyond that are ignored.
        if (payload.size < 6 || payload.size < 6 + (payload[5].toInt() and 0xFF)) return null
        val mode = MessageVehicleData.UpdateMode.values().firstOrNull { it.value == payload[4].toInt() } ?: return null
        val groups = payload.copyOfRange(6, 6 + (payload[5].toInt() and 0xFF)).map { code ->
            MessageVehicleData.DataGroup.values().firstOrNull { it.value == code.toInt() } ?: return null
        }
        return MessageVehicleData(header.protocolVersion, header.operatorId, header.vehicleId, payload.copyOfRange(0, 4), groups, mode)
    }
}
