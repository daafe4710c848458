/*
 * Returns the 32-byte SHA-256 digest, using a fresh MessageDigest each call.
 */
package ch.landerel.ccorebtlib.utils

import java.security.MessageDigest

object Hasher {
    @JvmStatic
    fun getSHA256Hash(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
}
