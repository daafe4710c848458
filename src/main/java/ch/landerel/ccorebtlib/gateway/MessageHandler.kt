package ch.landerel.ccorebtlib.gateway

import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier

/**
 * Base of the handlers that move messages between the queue and a transport; their observers are
 * told which handler speaks.
 */
abstract class MessageHandler(protected val queueManager: QueueManager)

/**
 * Finds a car the scanner saw, for messages to a car without a session.
 */
interface CarResolver {
    fun resolveDisconnectedCar(id: CarIdentifier): Car?
}
