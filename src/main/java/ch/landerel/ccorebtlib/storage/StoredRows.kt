package ch.landerel.ccorebtlib.storage

import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.gateway.QueueManager
import ch.landerel.ccorebtlib.networking.KMessageId

import java.util.Date

/**
 * A pending reservation as DatabaseHandler.queryPendingReservations returns it.
 */
data class ReservationRow(
    val identifier: Int,
    val organisationId: Int,
    val vehicleId: Int,
    val vehicleName: String?,
    val begin: Date?,
    val end: Date?
)

/**
 * A pending service job as DatabaseHandler.queryPendingServiceJobs returns it: the CCom message and
 * the payload to hand to the car.
 */
data class ServiceJobRow(val kMessageId: KMessageId, val obsInitialization: ByteArray)

/**
 * A message from CCom still to hand to its car, as DatabaseHandler.queryPendingMessages returns it.
 */
class MessageRow(
    val kMessageId: KMessageId,
    val data: ByteArray,
    val carIdentifier: CarIdentifier,
    val direction: QueueManager.Direction
)
