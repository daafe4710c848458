package ch.landerel.ccorebtlib.messaging

/**
 * One frame of a file the car sends: file index (1 byte), frame index (2, big-endian), flags (1; bit 0
 * marks the last frame of the file), then the file content. The app acknowledges a frame by sending
 * its first four bytes back, which asks for the next one.
 */
class DataTransfer(data: ByteArray?) {
    val data: ByteArray = data ?: byteArrayOf()

    val fileIndex: Int
        get() = if (data.isNotEmpty()) data[0].toInt() and 0xFF else 0
    val frameIndex: Int
        get() = if (data.size >= 3) ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF) else 0
    val isLastFrame: Boolean
        get() = data.size >= 4 && (data[3].toInt() and 0x01) != 0
    val content: ByteArray
        get() = if (data.size > 4) data.copyOfRange(4, data.size) else byteArrayOf()

    fun acknowledgement(): ByteArray = data.copyOfRange(0, minOf(4, data.size))
}
