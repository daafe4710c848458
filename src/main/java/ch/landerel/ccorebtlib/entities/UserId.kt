package ch.landerel.ccorebtlib.entities

import ch.landerel.ccorebtlib.utils.Converter

/**
 * The user id as the car stores it: the id string read as hex digits, two per byte, so a decimal id
 * such as "12345678" becomes the BCD bytes 12 34 56 78 (the car's usage dump shows the same hex).
 * An odd number of digits gets a leading 0.
 */
class UserId private constructor(val bytes: ByteArray) {
    override fun toString(): String = Converter.bytesToHex(bytes)

    companion object {
        fun create(userId: String): UserId? {
            if (userId.isEmpty()) return null
            val digits = if (userId.length % 2 == 0) userId else "0$userId"
            return Converter.hexToBytes(digits)?.let { UserId(it) }
        }
    }
}
