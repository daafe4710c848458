package ch.landerel.ccorebtlib.messaging

/**
 * A remote command for a car, carried by a message of the underlying protocol.
 */
interface Command {
    fun encoded(): ByteArray
    fun underlayingProtocol(): MessageProtocol
}
