package ch.landerel.ccorebtlib.gateway

import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.messaging.MessageProtocol
import ch.landerel.ccorebtlib.messaging.MessageType

/**
 * Hears the items enqueued in the direction and of the types it registered for.
 */
interface QueueManagerObserverCallback {
    fun queueManagerDidEnqueueItem(item: MessageProtocol)
}

/**
 * The messages between app, car and CCom. UPLINK items (from the car) are handed to their observers
 * as they arrive; DOWNLINK items (to the car) wait, in order, until the Bluetooth message handler
 * takes them for a car it is connected to, or until the car's queue is drained. Used on the main
 * thread.
 */
class QueueManager {
    enum class Direction {
        UPLINK, DOWNLINK
    }

    class Observer(val direction: Direction, val callback: QueueManagerObserverCallback, val types: Array<MessageType>)

    private class Item(val message: MessageProtocol, val carIdentifier: CarIdentifier)

    private val observers = mutableListOf<Observer>()
    private val downlink = mutableListOf<Item>()

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    fun enqueue(msg: MessageProtocol, carIdentifier: CarIdentifier, direction: Direction) {
        if (direction == Direction.DOWNLINK) downlink.add(Item(msg, carIdentifier))
        observers.filter { it.direction == direction && msg.header.protocolType in it.types }
            .forEach { it.callback.queueManagerDidEnqueueItem(msg) }
    }

    /**
     * Drops what still waits for the car.
     */
    fun drainQueue(carIdentifier: CarIdentifier) {
        downlink.removeAll { it.carIdentifier == carIdentifier }
    }

    fun reset() {
        downlink.clear()
    }

    internal val waitingCars: Set<CarIdentifier>
        get() = downlink.map { it.carIdentifier }.toSet()

    /**
     * Takes the oldest item waiting for the car.
     */
    internal fun dequeue(carIdentifier: CarIdentifier): MessageProtocol? {
        val item = downlink.firstOrNull { it.carIdentifier == carIdentifier } ?: return null
        downlink.remove(item)
        return item.message
    }
}
