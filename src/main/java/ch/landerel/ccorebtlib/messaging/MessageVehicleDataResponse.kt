package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.MessageId

/**
 * The car's answer to a vehicle data request. Payload: the request id (4 bytes), then the memory
 * dump of the requested data groups.
 */
class MessageVehicleDataResponse(operatorId: String, vehicleId: String, requestId: ByteArray, private val vehicleData: ByteArray) :
    MessageProtocol() {
    val requestId: ByteArray = requestId.clone()

    init {
        header = MessageHeader(MessageType.VEHICLE_DATA_RESPONSE, 0, operatorId, vehicleId)
        messageId = MessageId(0L, operatorId.toLong(), vehicleId.toLong())
    }

    fun getVehicleData(): ByteArray = vehicleData

    override fun encoded(): ByteArray = header.seal(requestId + vehicleData)

    companion object {
        internal fun decode(header: MessageHeader, payload: ByteArray): MessageVehicleDataResponse? {
            if (payload.size < 4) return null
            return MessageVehicleDataResponse(header.operatorId, header.vehicleId, payload.copyOfRange(0, 4), payload.copyOfRange(4, payload.size))
        }
    }
}
