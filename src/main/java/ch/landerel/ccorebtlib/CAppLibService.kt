package ch.landerel.ccorebtlib

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import ch.landerel.ccorebtlib.bluetooth.BluetoothHandler
import ch.landerel.ccorebtlib.bluetooth.BluetoothHandlerListener
import ch.landerel.ccorebtlib.bluetooth.CarScanner
import ch.landerel.ccorebtlib.bluetooth.SessionHandler
import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Reservation
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.entities.service.ServiceJob
import ch.landerel.ccorebtlib.gateway.BluetoothMessageHandler
import ch.landerel.ccorebtlib.gateway.BluetoothMessageHandlerDataSource
import ch.landerel.ccorebtlib.gateway.BluetoothMessageHandlerObserverCallback
import ch.landerel.ccorebtlib.gateway.MessageHandler
import ch.landerel.ccorebtlib.gateway.NetworkMessageHandler
import ch.landerel.ccorebtlib.gateway.NetworkMessageHandlerDataSource
import ch.landerel.ccorebtlib.gateway.NetworkMessageHandlerObserverCallback
import ch.landerel.ccorebtlib.gateway.QueueManager
import ch.landerel.ccorebtlib.messaging.MessageProtocol
import ch.landerel.ccorebtlib.messaging.MessageRaw
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunction
import ch.landerel.ccorebtlib.messaging.MessageType
import ch.landerel.ccorebtlib.networking.KMessageId
import ch.landerel.ccorebtlib.networking.NetworkHandler
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkReservation
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkResponseMessage
import ch.landerel.ccorebtlib.storage.DatabaseHandler
import ch.landerel.ccorebtlib.utils.Logger

import java.nio.file.Path
import java.util.Date
import java.util.UUID

/**
 * Bound service that ties car scanning, Bluetooth sessions, the server connection and the local
 * database together. Every lateinit member is assigned in onBind, so calling any internal method
 * before binding throws UninitializedPropertyAccessException.
 */
class CAppLibService : Service(), BluetoothHandlerListener, BluetoothMessageHandlerDataSource, BluetoothMessageHandlerObserverCallback, NetworkMessageHandlerObserverCallback, NetworkMessageHandlerDataSource {
    interface Listener {

        /**
         * Notifies the delegate that the available reservations have changed.
         */
        fun reservationsDidChange()

        /**
         * Notifies the delegate that the available service jobs have changed.
         */
        fun serviceJobsDidChange()

    }

    // Members
    /// Calss to keep track of nearby cars.
    private lateinit var carScanner: CarScanner

    /// Class to communicate with BLE peripherals.
    internal lateinit var bluetoothHandler: BluetoothHandler

    /// Session handler used to connect to the car and exchange data.
    internal lateinit var sessionHandler: SessionHandler

    /// Internal database handler to cache reservations, service jobs, and failed requests, etc.
    internal lateinit var databaseHandler: DatabaseHandler

    /// Message handler to process messages received from a car.
    private lateinit var bluetoothMessageHandler: BluetoothMessageHandler

    /// Network handler to connect to the network and communicate with the network.
    internal lateinit var networkHandler: NetworkHandler

    /// Network message handler to process messages received from the server.
    private lateinit var networkMessageHandler: NetworkMessageHandler

    /// Queue for message to be transmitted.
    internal var queueManager: QueueManager = QueueManager()

    private val binder = KCAppLibServiceBinder()

    /**
     * When this is null, change notifications are dropped.
     */
    var listener: Listener? = null

    // BluettoothHandlerListener
    override var bluetoothHandlerReceiverKey: Int = -2

    // Binder returned to clients binding to the service.
    inner class KCAppLibServiceBinder() : Binder() {
        /**
         * Lets a bound client reach this service instance directly.
         */
        internal val service: CAppLibService get() = this@CAppLibService
    }

    // BluettoothMessageHandlerDataSource
    override fun connectedCar(car: CarIdentifier): Car? {
        // Returns a car only while a session to it is open.
        return sessionHandler.connectedCar(car)
    }

    /**
     * Resolves a car the scanner has seen but that has no open session.
     */
    override fun visibleCar(car: CarIdentifier): Car? = carScanner.resolveDisconnectedCar(car)

    /**
     * Combine the discovered and the connected cars.
     * - Parameter discoveredCars: List of discovered cars. Connected cars not already in it are appended.
     * - Returns: List containing the discoveredCars plus the connected ones.
     */
    internal fun mergeCars(discoveredCars: List<Car>, connectedCars: List<Car>): List<Car> {
        // Connected cars are checked against discoveredCars only, using Car equality. Example:
        // discovered [A, B] and connected [B, C] give [A, B, C], with discovered cars first.
        val result = discoveredCars.toMutableList()
        connectedCars.forEach { connectedCar  ->
            if (!discoveredCars.contains(connectedCar)) result.add(connectedCar)
        }
        return result
    }
    /**
     * Retrieve all pending reservation from the database.
     * - Returns: All active (pending) `Reservation` instances.
     */

    internal fun fetchActiveReservations(): List<Reservation> {
        // Without a recovered user, this returns an empty list before the database is queried.
        if (User.recover(applicationContext) == null) {
            val logger = Logger.getInstance(applicationContext)
            logger.warn(this.javaClass.simpleName,"Cannot fetch reservations without an active user")
            return listOf()
        }
        // Get a list of all reservation stored in the database.
        val storedReservations = databaseHandler.queryPendingReservations()?.map { Reservation(it) }

        // Get all discovered cars, and also include those that are conneceted, event if not discovered.
        val allCars = mergeCars(carScanner.discoveredCars, sessionHandler.connectedCars())

        // Now try to assign a car to all reservations missing one.
        val reservationsMissingCar = storedReservations?.filter { it.car == null }
        // Every car is offered to every reservation that has no car, and assignCarWhenValid
        // decides which one applies. The filtered reservations are the same objects as in
        // storedReservations, so any assignment shows up in the returned list.
        reservationsMissingCar?.forEach {
            val reservation = it
            allCars.forEach{
                val car = it
                reservation.assignCarWhenValid(car)
            }
        }
        // A null result from the database query becomes an empty list.
        return storedReservations ?: listOf()
    }

    internal fun fetchActiveServiceJobs(): List<ServiceJob> {
        return databaseHandler.queryPendingServiceJobs()?.map { ServiceJob(it, databaseHandler, applicationContext) } ?: listOf()
    }

    internal val allCars: List<Car> get() = mergeCars(carScanner.discoveredCars, sessionHandler.connectedCars())

    /**
     * Scanning can start only when no scan is running.
     */
    internal val canScanForNearbyCars: Boolean get() = !this.carScanner.isScanning

    @Throws(InterruptedException::class)
    override fun ignoredMessages(): List<KMessageId> {
        // A null query result means no message is ignored.
        return databaseHandler.queryActiveMessages()?.map { it.kMessageId } ?: listOf()
    }

    internal val isScanningContinuously: Boolean get() = carScanner.isScanningContinuously

    override fun lowestMessage(): KMessageId {
        return databaseHandler.queryLowestMessageId()
    }

    /**
     * Bluetooth state changes are deliberately ignored here.
     */
    override fun bluetoothDidUpdateState(state: BluetoothHandler.State) {
    }

    // Service

    override fun onBind(intent: Intent): IBinder {
        // Setup runs on each onBind call. Android normally calls it once per intent and then
        // reuses the binder.
        bluetoothHandler = BluetoothHandler.getInstance(applicationContext)
        carScanner = CarScanner(bluetoothHandler)
        sessionHandler = SessionHandler(bluetoothHandler)
        bluetoothMessageHandler = BluetoothMessageHandler(sessionHandler, queueManager)
        bluetoothMessageHandler.carResolver = carScanner
        bluetoothMessageHandler.dataSource = this
        bluetoothMessageHandler.registerObserver(BluetoothMessageHandler.Observer(this))

        networkHandler = NetworkHandler(applicationContext)
        networkMessageHandler = NetworkMessageHandler(networkHandler, queueManager, applicationContext)
        networkMessageHandler.setDataSource(this)
        networkMessageHandler.registerObserver(NetworkMessageHandler.Observer(this))

        // The database handler must exist before pending messages are read just below.
        databaseHandler = DatabaseHandler(applicationContext)
        bluetoothHandler.register(this)

        // Populate the pending queue with all messages not yet processed.
        val storedMessages = databaseHandler.queryPendingMessages()

        val logger = Logger.getInstance(applicationContext)
        // -1 is logged when the query returned null, so it can be told apart from zero stored
        // messages.
        logger.info(this.javaClass.simpleName, "Read ${storedMessages?.size ?: -1} pending message from thedatabase and enqueue it for transmission.")

        storedMessages?.forEach {
            // Each stored message is re-enqueued with its original id, car and direction.
            queueManager.enqueue( MessageRaw(it.kMessageId, it.data), it.carIdentifier, it.direction)
        }

        // Return the binder instance to the app.
        Logger.getInstance(applicationContext).debug(this.javaClass.simpleName, "KCAppLibService binding completed.")
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Keeps the default start behaviour of Service.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        bluetoothHandler.unregister(this)
        val logger = Logger.getInstance(applicationContext)
        logger.error(this.javaClass.simpleName, "CAppLibService has been destroyed.")
    }

    /**
     * The in-memory queue is cleared before the database and the Bluetooth message handler.
     */
    internal fun reset() {
        queueManager.reset()
        databaseHandler.resetDatabase()
        bluetoothMessageHandler.reset()
    }

    internal fun pushLogToServer() {
        // Without an app key, nothing is uploaded and only an error is logged.
        val appKey = AppKey.recover(applicationContext)?: run {
            val logger = Logger.getInstance(applicationContext)
            logger.error(this.javaClass.simpleName,"App key not available, cannot upload log file to the server.")
            return
        }
        networkHandler.uploadLogFile(appKey)
    }

    // Scanning

    /**
     * Start scanning for nearby cars.
     * - Parameter service: `UUID` identifier of the service to scan for.
     * - Parameter timeout: optional scan timeout.
     * - Parameter captureProximity: whether the scanner captures the proximity.
     * - Parameter discovery: block executed when a car is discovered.
     * - Parameter stopped: callback when the scan ended.
     */
    internal fun scanForNearbyCars(service: UUID, timeout: Int?, captureProximity: Boolean, discovery: (discoveredCar: Car?, discoveredCars: List<Car>) -> Unit, stopped: (cars: List<Car>, error: CAppLibError?) -> Unit) {
        val scanner = carScanner
        if (scanner.isScanning) {
            // Returns at once through the stopped callback with an empty list. No new scan starts,
            // and captureProximity is left unchanged.
            return stopped(listOf(), CAppLibError.CAR_SCANNER_ALREADY_ACTIVE)
        }
        scanner.captureProximity = captureProximity

        scanner.scan(service, timeout,
            { car, cars ->
                val allCars = mergeCars(cars, sessionHandler.connectedCars())
                discovery(car, allCars)
            }, { cars, error ->
                val allCars = mergeCars(cars, sessionHandler.connectedCars())
                stopped(allCars, error)

                // Resume the message queue to process all pending messages.
                bluetoothMessageHandler.processQueue()
            }
        )
    }

    internal fun stopScanForNearbyCars() {
        // Does nothing when no scan is running.
        if (!carScanner.isScanning) return
        carScanner.stopScanning()
    }

    internal fun syncWithServer() {
        // Hand over all past-due reservations.
        databaseHandler.delegatePastDueReservations()

        // Force contacting the server immediately.
        networkMessageHandler.forceContactingCComE()
    }

    // Network
    internal fun sendFileToServer(path: Path, completion: ((Boolean) -> Unit)) {
        // Without an app key this returns early, reporting failure through completion.
        val appKey = AppKey.recover(applicationContext)?: run {
            val logger = Logger.getInstance(applicationContext)
            logger.error(this.javaClass.simpleName,"App key not available, cannot upload file to the server.")
            completion(false)
            return
        }
        networkHandler.uploadFile(path, appKey) { success -> completion(success) }
    }


    // BluettoothMessageHandlerObserverCallback
    override fun messageHandler(messageHandler: MessageHandler, willSendMessage: MessageProtocol) {
        // Stop scanning for nearby cars as soon as an interaction with the car should been done.
        // Messages of unknown type do not interrupt the scan.
        if (willSendMessage.header.protocolType == MessageType.UNKNOWN) return

        // Stop scanning for nearby cars.
        carScanner.stopScanning()
    }


    override fun messageHandler(messageHandler: MessageHandler, didSendMessage: MessageProtocol, atDate: Date)
    {
        // Remote function messages get no completion date update.
        if (didSendMessage is MessageRemoteFunction) return

        // send the 'CompletionDate' update request to the database handler.
        databaseHandler.updateMessage(didSendMessage.kMessageId, atDate)
    }

    // NetworkMessageHandlerObserverCallback

    override fun messageHandler(handler: MessageHandler, receivedReservation: NetworkReservation, car: CarIdentifier, vehicleName: String?)
    {
        val logger = Logger.getInstance(applicationContext)
        logger.info(this.javaClass.simpleName,"Did receive reservation: $receivedReservation.")

        // If there is no user, the method returns before any database change and before the
        // listener is notified.
        val user = User.recover(applicationContext)?: run {
            Logger.getInstance(applicationContext).warn(this.javaClass.simpleName,"USer not found, cannot insert/update reservation to database.")
            return
        }

        // insert or update the reservation to the database.
        when (receivedReservation.state)
        {
            // Other states leave the database untouched, but the listener below is still notified.
            NetworkReservation.State.CREATED -> databaseHandler.insertOrUpdateReservation(receivedReservation, car, vehicleName, user)
            NetworkReservation.State.DELETED -> databaseHandler.deleteReservation(receivedReservation)
            else -> Unit
        }

        // tell the listener that the reservations changed.
        listener?.reservationsDidChange()
    }

    override fun messageHandler(handler: MessageHandler, receivedServiceJob: NetworkResponseMessage, car: CarIdentifier)
    {
        val logger = Logger.getInstance(applicationContext)
        logger.info(this.javaClass.simpleName,"Did receive service job: $receivedServiceJob.")

        // Ignore messages with a maximum age expired.
        if (receivedServiceJob.maxAge < 0)
        {
            Logger.getInstance(applicationContext).info(this.javaClass.simpleName,"Ignore service job message ${receivedServiceJob.identifier}, already expired.")
        return
        }

        // Insert or update the service job to the database.
        databaseHandler.insertOrUpdateServiceJob(receivedServiceJob)
    }

    /**
     * Only the message is stored; the car and direction arguments are not used here.
     */
    override fun messageHandler(handler: MessageHandler, receivedMessage: NetworkResponseMessage, car: CarIdentifier, direction: QueueManager.Direction) {

        // Insert it in the current messages table.
        databaseHandler.insertOrUpdateMessage(receivedMessage)
    }

    /**
     * Past-due messages are deleted whether or not the run finished successfully.
     */
    override fun messageHandler(handler: MessageHandler, finishedSuccessful: Boolean) {
        databaseHandler.deletePastDueMessages()
    }

}
