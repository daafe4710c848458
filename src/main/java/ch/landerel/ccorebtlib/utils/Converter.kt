package ch.landerel.ccorebtlib.utils

/**
 * Integer packing of the car protocol. All multi-byte values are big-endian (network order, the
 * order DataOutputStream writes), in advertisements as in messages.
 */
object Converter {
    @JvmStatic
    fun intToBytes(value: Int): ByteArray =
        byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

    /**
     * One or two bytes as an unsigned value.
     */
    @JvmStatic
    fun bytesToShort(bytes: ByteArray): Int = bytesToInt(bytes) and 0xFFFF

    /**
     * Up to four bytes; shorter inputs are unsigned, four bytes fill the whole Int.
     */
    @JvmStatic
    fun bytesToInt(bytes: ByteArray): Int {
        var value = 0
        for (b in bytes) {
            value = (value shl 8) or (b.toInt() and 0xFF)
        }
        return value
    }

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

    /**
     * Inverse of bytesToHex; null when the string is not an even number of hex digits.
     */
    @JvmStatic
    fun hexToBytes(hex: String): ByteArray? {
        if (hex.length % 2 != 0 || hex.any { Character.digit(it, 16) < 0 }) return null
        return ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
