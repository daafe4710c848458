package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.MessageId

/**
 * First payload byte of a START_FILE_TRANSFER message.
 */
internal object FileTransferKind {
    const val START_REQUEST = 0
    const val START_RESPONSE = 1
    const val DATA = 2
}

/**
 * Asks the car for its files. Payload: kind, the most files to send (1 byte), the type of file (1).
 */
class StartFileTransferRequest(
    protocolVersion: Int,
    operatorId: String,
    vehicleId: String,
    val maxNumberOfFiles: Int,
    val type: TypeOfFile
) : MessageProtocol() {
    enum class TypeOfFile(val code: Int) { ALL(0) }

    init {
        header = MessageHeader(MessageType.START_FILE_TRANSFER, protocolVersion, operatorId, vehicleId)
        messageId = MessageId(0L, operatorId.toLong(), vehicleId.toLong())
    }

    override fun encoded(): ByteArray =
        header.seal(byteArrayOf(FileTransferKind.START_REQUEST.toByte(), maxNumberOfFiles.toByte(), type.code.toByte()))
}

/**
 * The car's answer: how many files follow and a status (0 = ready).
 */
class StartFileTransferResponse(operatorId: String, vehicleId: String, val numberOfFiles: Int, val status: Int) : MessageProtocol() {
    init {
        header = MessageHeader(MessageType.START_FILE_TRANSFER, 0, operatorId, vehicleId)
        messageId = MessageId(0L, operatorId.toLong(), vehicleId.toLong())
    }

    override fun encoded(): ByteArray =
        header.seal(byteArrayOf(FileTransferKind.START_RESPONSE.toByte(), numberOfFiles.toByte(), status.toByte()))
}

/**
 * A file frame from the car, or the app's acknowledgement of one.
 */
class MessageDataTransfer(transfer: DataTransfer, organisationId: Int, vehicleId: Int) : MessageProtocol() {
    val data: ByteArray = transfer.data

    init {
        header = MessageHeader(MessageType.START_FILE_TRANSFER, 0, organisationId.toString(), vehicleId.toString())
        messageId = MessageId(0L, organisationId.toLong(), vehicleId.toLong())
    }

    override fun encoded(): ByteArray = header.seal(byteArrayOf(FileTransferKind.DATA.toByte()) + data)
}
