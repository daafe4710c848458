package ch.landerel.ccorebtlib.networking.responseEntities

import ch.landerel.ccorebtlib.networking.KMessageId

/**
 * A message CCom holds for a car: data is the message for the car, obsInitialization the payload
 * of a service job. maxAge is the remaining lifetime in seconds; below 0 the message has expired.
 */
class NetworkResponseMessage(
    val identifier: KMessageId,
    val maxAge: Long,
    val data: ByteArray?,
    val obsInitialization: ByteArray?
)
