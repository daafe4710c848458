package ch.landerel.ccorebtlib.gateway

import ch.landerel.ccorebtlib.bluetooth.SessionHandler
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.messaging.MessageDecoder
import ch.landerel.ccorebtlib.messaging.MessageProtocol
import ch.landerel.ccorebtlib.messaging.MessageType
import ch.landerel.ccorebtlib.utils.Logger

import java.util.Date

interface BluetoothMessageHandlerDataSource {
    fun connectedCar(car: CarIdentifier): Car?
    fun visibleCar(car: CarIdentifier): Car?
}

interface BluetoothMessageHandlerObserverCallback {
    fun messageHandler(messageHandler: MessageHandler, willSendMessage: MessageProtocol)
    fun messageHandler(messageHandler: MessageHandler, didSendMessage: MessageProtocol, atDate: Date)
}

/**
 * Carries the queue over Bluetooth: DOWNLINK items go to their car as soon as it is connected (a car
 * only seen nearby gets a session first), and what a car sends is decoded and enqueued as UPLINK.
 */
class BluetoothMessageHandler(private val sessionHandler: SessionHandler, queueManager: QueueManager) :
    MessageHandler(queueManager), QueueManagerObserverCallback {

    class Observer(val callback: BluetoothMessageHandlerObserverCallback)

    var carResolver: CarResolver? = null
    var dataSource: BluetoothMessageHandlerDataSource? = null
    private val observers = mutableListOf<Observer>()

    /**
     * Cars whose queue is being sent: an observer that starts sending again (the service's stopped
     * scan does) must not overtake the message in hand.
     */
    private val sending = mutableSetOf<CarIdentifier>()

    init {
        queueManager.registerObserver(QueueManager.Observer(QueueManager.Direction.DOWNLINK, this, MessageType.values()))
        sessionHandler.messageReceiver = { car, bytes -> received(car, bytes) }
        sessionHandler.connectionReceiver = { car -> car.carIdentifier?.let { process(it) } }
    }

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    /**
     * Closes every session.
     */
    fun reset() {
        sessionHandler.connectedCars().forEach { sessionHandler.disconnectCar(it) }
    }

    /**
     * Sends what waits for cars that are connected or nearby.
     */
    fun processQueue() {
        queueManager.waitingCars.forEach { process(it) }
    }

    override fun queueManagerDidEnqueueItem(item: MessageProtocol) {
        process(item.kMessageId.carIdentifier)
    }

    private fun process(carIdentifier: CarIdentifier) {
        val car = dataSource?.connectedCar(carIdentifier)
        if (car == null) {
            (dataSource?.visibleCar(carIdentifier) ?: carResolver?.resolveDisconnectedCar(carIdentifier))?.let {
                sessionHandler.createSessionForCar(it)
            }
            return
        }
        if (!sending.add(carIdentifier)) return
        while (true) {
            val msg = queueManager.dequeue(carIdentifier) ?: break
            observers.forEach { it.callback.messageHandler(this, willSendMessage = msg) }
            sessionHandler.send(car, msg.encoded()) { success ->
                if (success) {
                    observers.forEach { it.callback.messageHandler(this, didSendMessage = msg, atDate = Date()) }
                } else {
                    Logger.default?.warn("BluetoothMessageHandler", "Could not send $msg to $car.")
                }
                car.messageHasBeenSent(success)
            }
        }
        sending.remove(carIdentifier)
    }

    private fun received(car: Car, bytes: ByteArray) {
        val msg = MessageDecoder().decode(bytes) ?: run {
            Logger.default?.warn("BluetoothMessageHandler", "Dropped a message of $car that does not verify.")
            return
        }
        queueManager.enqueue(msg, msg.kMessageId.carIdentifier, QueueManager.Direction.UPLINK)
    }
}
