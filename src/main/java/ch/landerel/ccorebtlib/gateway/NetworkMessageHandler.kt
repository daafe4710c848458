/*
 * Pulls data from CCom in two chained requests and routes it: reservations go straight to
 * observers, then each fetched message is sorted by InboundMessageFilter. setDataSource must be
 * called first; otherwise forceContactingCComE reports failure without making any request. The
 * contacting flag spans the whole chain and is cleared only in finished, which is also where
 * observers learn the outcome.
 */
package ch.landerel.ccorebtlib.gateway

import android.content.Context

import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.messaging.InboundMessageFilter
import ch.landerel.ccorebtlib.messaging.MessageRaw
import ch.landerel.ccorebtlib.networking.KMessageId
import ch.landerel.ccorebtlib.networking.NetworkHandler
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkReservation
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkResponseMessage
import ch.landerel.ccorebtlib.utils.Logger

/**
 * Supplies the message fetch parameters: the lowest message id to start from and the ids passed
 * along as ignored.
 */
interface NetworkMessageHandlerDataSource {
    @Throws(InterruptedException::class)
    fun ignoredMessages(): List<KMessageId>
    fun lowestMessage(): KMessageId
}

interface NetworkMessageHandlerObserverCallback {
    fun messageHandler(handler: MessageHandler, receivedReservation: NetworkReservation, car: CarIdentifier, vehicleName: String?)
    fun messageHandler(handler: MessageHandler, receivedServiceJob: NetworkResponseMessage, car: CarIdentifier)
    fun messageHandler(handler: MessageHandler, receivedMessage: NetworkResponseMessage, car: CarIdentifier, direction: QueueManager.Direction)
    fun messageHandler(handler: MessageHandler, finishedSuccessful: Boolean)
}

/**
 * Carries CCom's side: a contact fetches the user's reservations and the messages CCom holds for
 * cars; service jobs are held back for the app, messages for a car are enqueued DOWNLINK.
 */
class NetworkMessageHandler(private val networkHandler: NetworkHandler, queueManager: QueueManager, private val context: Context) :
    MessageHandler(queueManager) {

    class Observer(val callback: NetworkMessageHandlerObserverCallback)

    private var dataSource: NetworkMessageHandlerDataSource? = null
    private val observers = mutableListOf<Observer>()
    /**
     * Set before the first request and cleared in finished, so a second call during a contact
     * returns at once.
     */
    private var contacting = false

    fun setDataSource(dataSource: NetworkMessageHandlerDataSource) {
        this.dataSource = dataSource
    }

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    /**
     * Contacts CCom now, unless a contact is still running.
     */
    fun forceContactingCComE() {
        if (contacting) return
        val user = User.recover(context)
        val appKey = AppKey.recover(context)
        val source = dataSource
        // If any of the three is missing, the contact ends as failed, so observers hear a failed
        // finish even though no request was made.
        if (user == null || appKey == null || source == null) {
            Logger.getInstance(context).warn("NetworkMessageHandler", "No user or app key, CCom is not contacted.")
            finished(false)
            return
        }
        contacting = true
        // Reservations are passed to observers before the null check. A null list means the
        // request failed, and the message fetch is then skipped.
        networkHandler.fetchReservations(appKey, user) { reservations ->
            reservations?.forEach { entry ->
                observers.forEach { it.callback.messageHandler(this, entry.reservation, entry.car, entry.vehicleName) }
            }
            if (reservations == null) {
                finished(false)
                return@fetchReservations
            }
            // Runs only after the reservations arrive, so the data source is queried at this point
            // and not when the contact began.
            networkHandler.fetchMessages(appKey, source.lowestMessage(), source.ignoredMessages()) { messages ->
                messages?.forEach { received(it) }
                // A null list counts as failure. An empty list is a success with nothing to route.
                finished(messages != null)
            }
        }
    }

    private fun received(message: NetworkResponseMessage) {
        val car = message.identifier.carIdentifier
        // A fresh filter decides for each message: RESTRAIN goes to observers only, FORWARD goes
        // to observers and the DOWNLINK queue, and DISCARD goes nowhere.
        when (InboundMessageFilter().behaviorForMessage(message)) {
            InboundMessageFilter.MessageBehavior.RESTRAIN ->
                observers.forEach { it.callback.messageHandler(this, receivedServiceJob = message, car = car) }
            InboundMessageFilter.MessageBehavior.FORWARD -> {
                // A message to forward that has no data is dropped silently, before any observer
                // hears of it.
                val data = message.data ?: return
                observers.forEach { it.callback.messageHandler(this, message, car, QueueManager.Direction.DOWNLINK) }
                // enqueue notifies queue observers synchronously, so the observers here learn of
                // the message before the Bluetooth handler may start sending it.
                queueManager.enqueue(MessageRaw(message.identifier, data), car, QueueManager.Direction.DOWNLINK)
            }
            InboundMessageFilter.MessageBehavior.DISCARD -> Unit
        }
    }

    private fun finished(success: Boolean) {
        // Cleared before notifying, so an observer may start the next contact from inside this
        // callback.
        contacting = false
        observers.forEach { it.callback.messageHandler(this, finishedSuccessful = success) }
    }
}
