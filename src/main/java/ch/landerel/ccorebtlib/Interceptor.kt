/*
 * Turns the library's car actions, data requests and services into protocol messages and sends
 * them to each car one at a time. Each request goes onto a per-car command queue, and sendNext
 * moves it to the downlink queue. Answers come back through the uplink observer registered at
 * construction. An answer cancels the car's timeout timer, goes to the pending result callback or
 * to the connected car subscriber, and then lets the next queued command go out. While a timed
 * command is outstanding no other command is sent to that car; if its timer fires, the car's queue
 * is cleared and the vehicle is disconnected. Reservation start and end are written to the
 * database only after a login or end-of-reservation answer reports success or that the step was
 * already done.
 */
package ch.landerel.ccorebtlib

import android.content.Context
import android.os.Handler
import android.os.Looper
import ch.landerel.ccorebtlib.bluetooth.SessionHandler
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Reservation
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.entities.internal.CarSubscriber
import ch.landerel.ccorebtlib.gateway.QueueManager
import ch.landerel.ccorebtlib.gateway.QueueManagerObserverCallback
import ch.landerel.ccorebtlib.interfaces.CarActionHandler
import ch.landerel.ccorebtlib.memdump.MemdumpHelper
import ch.landerel.ccorebtlib.messaging.CommandEndReservationResponse
import ch.landerel.ccorebtlib.messaging.CommandLoginResponse
import ch.landerel.ccorebtlib.messaging.CommandLogoutResponse
import ch.landerel.ccorebtlib.messaging.DataTransfer
import ch.landerel.ccorebtlib.messaging.MessageDataTransfer
import ch.landerel.ccorebtlib.messaging.MessageDecoder
import ch.landerel.ccorebtlib.messaging.MessageNotification
import ch.landerel.ccorebtlib.messaging.MessageProtocol
import ch.landerel.ccorebtlib.messaging.MessageRaw
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunctionAnswer
import ch.landerel.ccorebtlib.messaging.MessageType
import ch.landerel.ccorebtlib.messaging.MessageVehicleData
import ch.landerel.ccorebtlib.messaging.MessageVehicleDataResponse
import ch.landerel.ccorebtlib.messaging.Notification
import ch.landerel.ccorebtlib.messaging.StartFileTransferRequest
import ch.landerel.ccorebtlib.messaging.StartFileTransferResponse
import ch.landerel.ccorebtlib.messaging.commands.EndReservation
import ch.landerel.ccorebtlib.messaging.commands.Login
import ch.landerel.ccorebtlib.messaging.commands.Logout
import ch.landerel.ccorebtlib.networking.KMessageId
import ch.landerel.ccorebtlib.storage.DatabaseHandler
import ch.landerel.ccorebtlib.utils.Converter
import ch.landerel.ccorebtlib.utils.Logger
import java.security.SecureRandom
import java.util.LinkedList
import java.util.Queue
import java.util.Timer
import java.util.TimerTask

/**
 * Keeps per-car state in maps keyed by CarIdentifier: pending callbacks, command queues,
 * reservations and timeout timers. The public calls, the uplink callback and the main-thread
 * timeout handler all share these maps.
 */
class Interceptor(
    private val queueManager: QueueManager,
    val database: DatabaseHandler,
    private val sessionHandler: SessionHandler,
    val context: Context
) : CarActionHandler, QueueManagerObserverCallback {
    /**
     * Used as the message id of every Login, Logout and EndReservation built in performAction;
     * this class only reads it.
     */
    internal var index: Int = 0
    /**
     * Holds at most one pending callback per car, and its presence makes performAction answer
     * BUSY. It is removed when a decoded remote function answer for that car arrives or when reset
     * is called. A timeout leaves it in place.
     */
    private var resultCallbacks: MutableMap<CarIdentifier, (Boolean, CAppLibError?) -> Unit> =
        mutableMapOf()
    /**
     * FIFO of messages waiting to be sent, one queue per car. Each enqueueing method creates the
     * queue on first use, sendNext polls from it and the timeout handler clears it.
     */
    private var commandQueues: MutableMap<CarIdentifier, Queue<MessageProtocol>> = mutableMapOf()
    /**
     * Holds the reservation passed with the latest action for a car until a recognised command
     * answer arrives, which then drives the database update.
     */
    private var reservations: MutableMap<CarIdentifier, Reservation> = mutableMapOf()

    /**
     * Tag used for every log line written by this class.
     */
    private val serviceName: String
        get() = this.javaClass.simpleName

    /**
     * Kinds of data a caller can request; requestCarData maps each one to vehicle data groups and
     * an update mode.
     */
    enum class CarData {
        RECOVER, DASHBOARD, FUEL_CARDS, PIN, GPS, VEHICLE_STATE, DASHBOARD_AND_FUEL_CARDS;
    }

    /**
     * Remote commands sent by performAction; each one waits for a remote function answer that
     * fires the stored result callback.
     */
    enum class Action {
        LOGIN, LOGOUT, END_RESERVATION
    }

    /**
     * Transfers started by performService. They are queued like commands, but the message itself
     * is sent without a timer.
     */
    enum class Service {
        FILE_UPLOAD, FILE_UPLOAD_FRAME, OBS_INIT
    }

    init {
        // Only these message types reach queueManagerDidEnqueueItem. An item whose class matches
        // none of that method's branches still cancels the car's timer and releases the next
        // command.
        val allowedAnswers = arrayOf(
            MessageType.REMOTE_FUNCTION_ANSWER,
            MessageType.VEHICLE_DATA_RESPONSE,
            MessageType.START_FILE_TRANSFER,
            MessageType.NOTIFICATION,
            MessageType.UNKNOWN
        )
        val observer = QueueManager.Observer(
            QueueManager.Direction.UPLINK,
            this,
            allowedAnswers
        )
        // The observer is registered during construction, so answers are routed here as soon as
        // the instance exists.
        queueManager.registerObserver(observer)
    }

    override fun connect(car: Car) {
        sessionHandler.createSessionForCar(car)
    }

    override fun disableCarDataSubscription(car: Car) {
        // A car without an identifier is ignored and no error is reported.
        val carIdentifier = car.carIdentifier ?: return

        // Ends the subscription by sending an empty data group list in ON_EVENT mode.
        val msg = createDataRequest(arrayOf(), carIdentifier, MessageVehicleData.UpdateMode.ON_EVENT)

        if (commandQueues[carIdentifier] == null) {
            commandQueues[carIdentifier] = LinkedList()
        }
        commandQueues[carIdentifier]?.offer(msg)
        // Sent without a timer; sendNext then immediately sends the next queued command, if any,
        // with a timer.
        sendNext(carIdentifier, false)
    }

    override fun disconnect(car: Car) {
        car.carIdentifier?.also {
            // Cancelling the timer and draining the queue before the session closes stops a
            // pending timeout from acting on a car that is already gone.
            cancelTimer(it)
            queueManager.drainQueue(it)
        } ?: run {
            // The session is still disconnected below even when no identifier is available.
            Logger.getInstance(context).error(serviceName, "Car $car has no car identifier, so cannot cancel dedicated timers and drain its queues.")
        }
        sessionHandler.disconnectCar(car)
    }

    override fun performAction(
        action: Action,
        car: Car,
        reservation: Reservation?,
        result: (Boolean, CAppLibError?) -> Unit
    ) {
        // Each early return reports through result, so the caller gets an answer even when nothing
        // is sent.
        val carIdentifier = car.carIdentifier ?: run {
            Logger.getInstance(context).error(serviceName, "Car is not defined in the car element.")
            result(false, CAppLibError.INTERNAL_LIBRARY_ERROR)
            return
        }

        // Only one action per car may wait for its answer. A second one is rejected until the
        // first answer is decoded or reset is called.
        if (carIdentifier in resultCallbacks.keys) {
            result(false, CAppLibError.BUSY)
            return
        }

        // The recovered user is embedded in the command; without one, nothing is stored or queued.
        val user = User.recover(context)
        if (user == null) {
            result(false, CAppLibError.USER_UNDEFINED)
            return
        }
        // The callback is stored before the message is queued, so the answer handler can always
        // find it.
        resultCallbacks[carIdentifier] = result
        if (reservation != null) {
            // A null reservation leaves any reservation already stored for this car untouched.
            this.reservations[carIdentifier] = reservation
        }

        // The message id is the current index; the seed is a fresh random int for each command.
        val messageId = index
        val seed = SecureRandom().nextInt()

        val msg = when (action) {
            Action.LOGIN -> {
                Login(
                    user,
                    carIdentifier,
                    seed,
                    messageId)
            }
            Action.LOGOUT -> {
                Logout(
                    user,
                    carIdentifier,
                    seed,
                    messageId
                )
            }
            Action.END_RESERVATION -> {
                EndReservation(
                    user,
                    carIdentifier,
                    seed,
                    messageId
                )
            }
        }

        if (commandQueues[carIdentifier] == null) {
            commandQueues[carIdentifier] = LinkedList()
        }
        // Queued as the protocol message returned by underlayingProtocol() and sent with a timer,
        // so a missing answer ends in a TIMEOUT report.
        commandQueues[carIdentifier]?.offer(msg.underlayingProtocol())
        sendNext(carIdentifier, true)
    }

    override fun performService(service: Service, car: Car, data: ByteArray?) {
        // A car without an identifier is ignored and no error is reported.
        val carIdentifier = car.carIdentifier ?: return

        val msg = when (service) {
            Service.FILE_UPLOAD -> {
                StartFileTransferRequest(
                    0,
                    carIdentifier.organisationId.toString(),
                    carIdentifier.vehicleId.toString(),
                    10,
                    StartFileTransferRequest.TypeOfFile.ALL
                )
            }
            Service.FILE_UPLOAD_FRAME -> {
                // The given data is passed into the transfer as it is, even when null.
                val transfer = DataTransfer(data)
                MessageDataTransfer(transfer, carIdentifier.organisationId, carIdentifier.vehicleId)
            }
            Service.OBS_INIT -> {
                // OBS_INIT needs data; a null value throws here, before anything is queued.
                MessageRaw(KMessageId(0, carIdentifier.organisationId, carIdentifier.vehicleId), data!!)
            }
        }
        if (commandQueues[carIdentifier] == null) {
            commandQueues[carIdentifier] = LinkedList()
        }
        commandQueues[carIdentifier]?.offer(msg)
        // The service message goes out without its own timer; the next queued command, if any,
        // follows with one.
        sendNext(carIdentifier, false)
    }

    override fun requestCarData(carData: CarData, car: Car) {
        val carIdentifier = car.carIdentifier ?: return
        // For example, PIN asks for ACCESSORY and ACCESSORY_STATE_LEGACY in one REQUEST_ONCE
        // message. RECOVER asks for the same group as DASHBOARD but only once.
        val dataGroups = when (carData) {
            CarData.RECOVER, CarData.DASHBOARD -> {
                listOf(MessageVehicleData.DataGroup.DASHBOARD)
            }
            CarData.FUEL_CARDS -> {
                listOf(MessageVehicleData.DataGroup.ACCESSORY)
            }
            CarData.DASHBOARD_AND_FUEL_CARDS -> {
                listOf(MessageVehicleData.DataGroup.DASHBOARD, MessageVehicleData.DataGroup.ACCESSORY)
            }
            CarData.PIN -> {
                listOf(MessageVehicleData.DataGroup.ACCESSORY, MessageVehicleData.DataGroup.ACCESSORY_STATE_LEGACY)
            }
            CarData.GPS -> {
                // The car's capability flag chooses between the legacy and the current GPS group.
                listOf(if (car.capabilities.usesLegacyGPSGroup) {
                    MessageVehicleData.DataGroup.GPS_STATE_LEGACY
                } else {
                    MessageVehicleData.DataGroup.GPS_STATE
                })
            }
            CarData.VEHICLE_STATE -> {
                listOf(MessageVehicleData.DataGroup.GPS_STATE,
                    MessageVehicleData.DataGroup.ACCESSORY_STATE,
                    MessageVehicleData.DataGroup.GSM_CONNECTION_STATE,
                    MessageVehicleData.DataGroup.VEHICLE_USAGE,
                    MessageVehicleData.DataGroup.VEHICLE_STATE,
                    MessageVehicleData.DataGroup.DASHBOARD)
            }
        }
        // Only the two dashboard kinds subscribe to ongoing updates. Every other kind, RECOVER
        // included, is a single request.
        val mode = if (carData == CarData.DASHBOARD || carData == CarData.DASHBOARD_AND_FUEL_CARDS) {
            MessageVehicleData.UpdateMode.ON_EVENT
        } else {
            MessageVehicleData.UpdateMode.REQUEST_ONCE
        }
        val msg = createDataRequest(dataGroups.toTypedArray(), carIdentifier, mode)
        if (commandQueues[carIdentifier] == null) {
            commandQueues[carIdentifier] = LinkedList()
        }
        commandQueues[carIdentifier]?.offer(msg)
        // Data requests are sent with a timer: 15 s when the header type is REMOTE_FUNCTION,
        // otherwise 5 s.
        sendNext(carIdentifier, true)
    }

    /**
     * Removes the pending result callback for the given car.
     */
    override fun reset(carIdentifier: CarIdentifier) {
        // Without this, a car would stay BUSY after a timeout, because the timeout handler never
        // removes the callback.
        resultCallbacks.remove(carIdentifier)
    }

    /**
     * Sends at most one message per call, except that an untimed send is followed by a recursive
     * timed send. Example: with queue [A, B] and withTimeout false, A goes out untimed and B goes
     * out with a timer. A later C then waits for B's answer or timeout.
     */
    private fun sendNext(carIdentifier: CarIdentifier, withTimeout: Boolean) {
        // Returns when the car has no queue or its queue is empty. The head message's own
        // identifier is used for logging, for the timer key and for the timeout report.
        val commandQueueCarIdentifier = commandQueues[carIdentifier]?.peek()?.kMessageId?.carIdentifier ?: return

        // An existing timer means an answer is still awaited, so the message stays queued; the
        // answer handler calls this method again later.
        if (carIdentifier in timeoutTimers.keys) {
            return
        }
        val msg = commandQueues[carIdentifier]?.poll() ?: return
        Logger.getInstance(context).info(serviceName, "Send next command to car $commandQueueCarIdentifier.")
        queueManager.enqueue(msg, msg.kMessageId.carIdentifier, QueueManager.Direction.DOWNLINK)
        if (withTimeout) {
            // Start a timeout timer for the sent item
            val timer = Timer("InterceptorTimeoutTimer", false)
            // Remote functions get 15000 ms and all other messages 5000 ms before the timeout
            // handler runs.
            val timeout: Long = if (msg.header.protocolType == MessageType.REMOTE_FUNCTION) {
                15000L
            } else {
                5000L
            }
            Logger.getInstance(context).debug(serviceName, "Wait for ${timeout}ms to receive an answer.")
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The timer thread only posts the work; the cleanup runs on the main looper,
                    // the same thread as the handlers that use these maps.
                    Handler(Looper.getMainLooper()).post(object: Runnable {
                        override fun run() {
                            Logger.getInstance(context).error(serviceName, "did not receive answer for car $commandQueueCarIdentifier.")
                            // TIMEOUT goes only to the exact car's subscriber; the pending result
                            // callback for a performAction call is not invoked.
                            findSubscriber(carIdentifier, withFallback = false)?.car(commandQueueCarIdentifier, error = CAppLibError.TIMEOUT)
                            cancelTimer(carIdentifier)
                            // Drops every command still waiting for this car, so none of them is
                            // ever sent.
                            commandQueues[carIdentifier]?.clear()
                            cancelTimer(msg.kMessageId.carIdentifier)
                            queueManager.drainQueue(msg.kMessageId.carIdentifier)
                            // The vehicle is disconnected only after its timers and queues have
                            // been emptied.
                            sessionHandler.disconnectVehicle(msg.kMessageId.carIdentifier)
                        }
                    })
                }
            }, timeout)
            // Stored under the sent message's own car identifier. The check at the top of this
            // method and cancelTimer both look up this key.
            timeoutTimers[commandQueueCarIdentifier] = timer
        } else {
            sendNext(carIdentifier, withTimeout = true)
        }
    }


    /**
     * Any answer ends the car's wait. The timer is cancelled first, and after dispatch the next
     * queued command is sent with a timer.
     */
    override fun queueManagerDidEnqueueItem(item: MessageProtocol) {
        Logger.getInstance(context).debug(serviceName, "Interceptor received an answer from the car.")
        cancelTimer(item.kMessageId.carIdentifier)
        // Set only in the remote function answer branch, then passed to the result callback.
        var error: CAppLibError? = null
        if (item is MessageVehicleDataResponse) {
            Logger.getInstance(context).debug(serviceName, "Interceptor received new vehicle data.")
            val carIdentifier = item.kMessageId.carIdentifier
            // Vehicle data goes only to the subscriber of the exact car, with no fallback.
            val subscriber = findSubscriber(carIdentifier, withFallback = false)
            if (subscriber == null) {
                Logger.getInstance(context).warn(serviceName, "Interceptor doesn't has a subscriber for car $carIdentifier, cannot answer.")
            } else {
                val data = item.getVehicleData()
                val memdumpHelper = MemdumpHelper()
                // An empty payload is reported to the subscriber, but the stream checks below
                // still run on it.
                if (memdumpHelper.isEmpty(data)) {
                    subscriber.car(carIdentifier, error = CAppLibError.DATA_UNAVAILABLE_BY_CAR)
                }
                // A vehicle state stream is handled on its own. Otherwise each of the four stream
                // types is checked in turn, so one payload can produce several subscriber calls.
                if (memdumpHelper.isStream(data, MemdumpHelper.Type.VEHICLE_STATE)) {
                    val vs = memdumpHelper.parseVehicleState(data)
                    // A failed parse is reported to the subscriber as INTERNAL_LIBRARY_ERROR; the
                    // same pattern follows for each stream type.
                    vs?.also {
                        subscriber.car(carIdentifier, vs)
                    } ?: subscriber.car(carIdentifier, error = CAppLibError.INTERNAL_LIBRARY_ERROR)
                } else {
                    if (memdumpHelper.isStream(data, MemdumpHelper.Type.DASHBOARD)) {
                        val dashboard = memdumpHelper.parseDashboard(data)
                        dashboard?.also {
                            subscriber.car(carIdentifier, it)
                        } ?: subscriber.car(carIdentifier, error = CAppLibError.INTERNAL_LIBRARY_ERROR)
                    }
                    if (memdumpHelper.isStream(data, MemdumpHelper.Type.ACCESSORIES)) {
                        val fuelCard1State = memdumpHelper.parseAccessoriesWithPin(data)
                        fuelCard1State?.also {
                            // A positive parsed value becomes true; zero or a negative value
                            // becomes false.
                            subscriber.car(carIdentifier, (it.toInt() > 0))
                        } ?: subscriber.car(carIdentifier, error = CAppLibError.INTERNAL_LIBRARY_ERROR)
                    }
                    if (memdumpHelper.isStream(data, MemdumpHelper.Type.ACCESSORIES_AND_STATES)) {
                        val fuelPin = memdumpHelper.parseAccessories(data, true)
                        fuelPin?.also {
                            subscriber.car(carIdentifier, it)
                        } ?: subscriber.car(carIdentifier, error = CAppLibError.INTERNAL_LIBRARY_ERROR)
                    }
                    if (memdumpHelper.isStream(data, MemdumpHelper.Type.GPS_DATA)) {
                        val gpsData = memdumpHelper.parseGPSData(data)
                        gpsData?.also {
                            subscriber.car(carIdentifier, it)
                        } ?: subscriber.car(carIdentifier, error = CAppLibError.INTERNAL_LIBRARY_ERROR)
                    }
                }
            }

        } else if (item is MessageRemoteFunctionAnswer) {
            // An answer that cannot be decoded only logs a warning; the callback stays pending.
            val response = MessageDecoder().decodeCommandAnswer(item)
            if (response == null) {
                Logger.getInstance(context).warn(serviceName, "Message item ${item.header} is not decodable to a command response.")
            } else {
                Logger.getInstance(context).debug(serviceName," * ${response.remoteFunctionAnswer}")
                // The callback is looked up by the answer's car identifier. An answer for a car
                // with no pending action is only logged.
                val function = resultCallbacks[item.kMessageId.carIdentifier]
                if (function == null) {
                    Logger.getInstance(context).warn(serviceName, "We don't have a receiver ${item.kMessageId.carIdentifier}, it may have changed, cannot answer.")
                } else {
                    // Removed before it is invoked, so the callback itself may start a new action
                    // for the same car without getting BUSY.
                    resultCallbacks.remove(item.kMessageId.carIdentifier)
                    // Each response type maps its result to an error: SUCCESS leaves error null
                    // and a null result becomes INTERNAL_LIBRARY_ERROR. Any other response type
                    // yields a null command.
                    val command = if (response is CommandLoginResponse) {
                        when (response.result) {
                            null -> {
                                error = CAppLibError.INTERNAL_LIBRARY_ERROR
                            }
                            CommandLoginResponse.Result.SUCCESS -> { }
                            CommandLoginResponse.Result.ALREADY_LOGGED_IN -> {
                                error = CAppLibError.ALREADY_LOGGED_IN
                            }
                            CommandLoginResponse.Result.NO_LOGIN_IGNITION_ON -> {
                                error = CAppLibError.NO_LOGIN_ENGINE_ON
                            }
                            CommandLoginResponse.Result.NO_SUCCESS -> {
                                error = CAppLibError.LOGIN_FAILED
                            }
                        }
                        Action.LOGIN
                    } else if (response is CommandLogoutResponse) {
                        when (response.result) {
                            null -> {
                                error = CAppLibError.INTERNAL_LIBRARY_ERROR
                            }
                            CommandLogoutResponse.Result.SUCCESS -> { }
                            CommandLogoutResponse.Result.LOCK_WITH_KEY -> {
                                error = CAppLibError.LOCK_WITH_KEY
                            }
                            CommandLogoutResponse.Result.NO_LOGOUT_BLOCKED_BY_OTHER_OPERATION -> {
                                error = CAppLibError.BLOCKED_BY_OTHER_OPERATION
                            }
                            CommandLogoutResponse.Result.NO_LOGOUT_KEY_NOT_IN_CAR -> {
                                error = CAppLibError.NO_LOGOUT_KEY_REMOVED_AT_LEAST_ONCE
                            }
                            CommandLogoutResponse.Result.NO_LOGOUT_ENGINE_ON -> {
                                error = CAppLibError.NO_LOGOUT_ENGINE_ON
                            }
                            CommandLogoutResponse.Result.ALREADY_LOGGED_OUT -> {
                                error = CAppLibError.ALREADY_LOGGED_OUT
                            }
                            CommandLogoutResponse.Result.NO_LOGOUT_NO_CHARGE_CABLE -> {
                                error = CAppLibError.CHARGE_CABLE_UNPLUGGED
                            }
                            CommandLogoutResponse.Result.NO_LOGOUT_RESERVATION_WOULD_END -> {
                                error = CAppLibError.NO_LOGOUT_KEY_REMOVED_AT_LEAST_ONCE
                            }
                        }
                        Action.LOGOUT
                    } else if (response is CommandEndReservationResponse) {
                        when (response.result) {
                            null -> {
                                error = CAppLibError.INTERNAL_LIBRARY_ERROR
                            }
                            CommandEndReservationResponse.Result.SUCCESS -> { }
                            CommandEndReservationResponse.Result.ALREADY_ENDED -> {
                                error = CAppLibError.ALREADY_ENDED_RESERVATION
                            }
                            CommandEndReservationResponse.Result.RES_ALREADY_ENDED -> {
                                error = CAppLibError.ALREADY_ENDED_RESERVATION
                            }
                            CommandEndReservationResponse.Result.KEY_NOT_IN_CAR -> {
                                error = CAppLibError.KEY_NOT_IN_CAR
                            }
                            CommandEndReservationResponse.Result.NO_RES_END_ENGINE_ON -> {
                                error = CAppLibError.NO_LOGOUT_ENGINE_ON
                            }
                            CommandEndReservationResponse.Result.NO_RES_END_NO_CHARGE_CABLE -> {
                                error = CAppLibError.CHARGE_CABLE_UNPLUGGED
                            }
                            CommandEndReservationResponse.Result.NO_RES_END_DURING_TRIP -> {
                                error = CAppLibError.FORBIDDEN_DURING_TRIP
                            }
                            CommandEndReservationResponse.Result.NO_RES_END_FUEL_CARD_1_MISSING -> {
                                error = CAppLibError.FUEL_CARD_1_MISSING
                            }
                            CommandEndReservationResponse.Result.NO_RES_END_FUEL_CARD_2_MISSING -> {
                                error = CAppLibError.FUEL_CARD_2_MISSING
                            }
                            CommandEndReservationResponse.Result.NO_RES_END_FUEL_CARD_3_MISSING -> {
                                error = CAppLibError.FUEL_CARD_3_MISSING
                            }
                            CommandEndReservationResponse.Result.NO_RES_END_BLOCKED_BY_OTHER_OPERATION -> {
                                error = CAppLibError.BLOCKED_BY_OTHER_OPERATION
                            }
                        }
                        Action.END_RESERVATION
                    } else {
                        Logger.getInstance(context).warn(serviceName, "Ignoring message response $response.")
                        null
                    }
                    Logger.getInstance(context).info(serviceName, "Command $command completed: ${error ?: "successful"}.")
                    // The stored reservation is used only when a recognised command answered.
                    val res = reservations[item.kMessageId.carIdentifier]
                    if (res != null && command != null) {
                        // ALREADY_LOGGED_IN and ALREADY_ENDED_RESERVATION still update the
                        // database, even though the callback reports failure for them. Example: a
                        // login answered with ALREADY_LOGGED_IN starts the reservation and then
                        // calls result(false, ALREADY_LOGGED_IN).
                        if (error == null || error == CAppLibError.ALREADY_ENDED_RESERVATION || error == CAppLibError.ALREADY_LOGGED_IN) {
                            if (command == Action.LOGIN) {
                                database.startReservation(res.identifier)
                            }
                            if (command == Action.END_RESERVATION) {
                                database.endReservation(res.identifier)
                            }
                        }
                        // Removed for every recognised command, including LOGOUT and failed
                        // answers, so a later action must pass its reservation again.
                        reservations.remove(item.kMessageId.carIdentifier)
                    }
                    // Success is reported exactly when no error was mapped.
                    function(error == null, error)
                }
            }
        } else if (item is StartFileTransferResponse) {
            // Both file transfer answer types are handled by handleFileTransfer.
            handleFileTransfer(item)
        } else if (item is MessageDataTransfer) {
            handleFileTransfer(item)
        } else if (item is MessageNotification) {
            Logger.getInstance(context).debug(serviceName, "Interceptor received new service job item.")
            val carIdentifier = item.kMessageId.carIdentifier
            // Notifications fall back to the subscriber connected under CarIdentifier(0,0) when
            // the sending car has none.
            val subscriber = findSubscriber(carIdentifier, withFallback = true)
            if (subscriber == null) {
                Logger.getInstance(context).warn(serviceName, "Interceptor doesn't has a subscriber for car $carIdentifier.")
            } else {
                subscriber.onObsInitNotification(carIdentifier, Notification(item, context))
            }
        }
        // Runs for every item, including those no branch handled, so the queue always moves on
        // after an answer.
        sendNext(item.kMessageId.carIdentifier, withTimeout = true)
    }

    /**
     * Looks up the connected car subscriber in the session handler, optionally retrying with
     * CarIdentifier(0,0).
     */
    private fun findSubscriber(carIdentifier: CarIdentifier, withFallback: Boolean = false): CarSubscriber? {
        val car = sessionHandler.connectedCar(carIdentifier)
        if (withFallback && car == null) {
            return sessionHandler.connectedCar(CarIdentifier(0,0))
        }
        return car
    }

    // Timeout timers
    private var timeoutTimers: MutableMap<CarIdentifier, Timer> = mutableMapOf()

    /**
     * Cancelling an absent timer does nothing. Removing the entry is what lets sendNext send to
     * this car again.
     */
    private fun cancelTimer(carIdentifier: CarIdentifier) {
        timeoutTimers[carIdentifier]?.cancel()
        timeoutTimers.remove(carIdentifier)
    }

    private fun createDataRequest(
        dataGroups: Array<MessageVehicleData.DataGroup>,
        carIdentifier: CarIdentifier,
        mode: MessageVehicleData.UpdateMode
    ): MessageProtocol {
        // A fresh random int is converted to bytes and used as the seed, so each data request gets
        // its own seed.
        val messageId  = SecureRandom().nextInt()
        val seed = Converter.intToBytes(messageId)
        return MessageVehicleData(0,
            carIdentifier.organisationId.toString(),
            carIdentifier.vehicleId.toString(),
            seed,
            dataGroups.toList(),
            mode
        )
    }

    /**
     * Passes file transfer answers to the subscriber of the exact car; without one, the answer is
     * dropped after a warning.
     */
    private fun handleFileTransfer(item: MessageProtocol) {
        Logger.getInstance(context).debug(serviceName, "Interceptor received new file transfer item.")
        val carIdentifier = item.kMessageId.carIdentifier
        val subscriber = findSubscriber(carIdentifier, withFallback = false)
        if (subscriber == null) {
            Logger.getInstance(context).warn(serviceName, "Interceptor doesn't has a subscriber for car $carIdentifier.")
            return
        }
        if (item is StartFileTransferResponse) {
            subscriber.onStartFileTransfer(carIdentifier, item.numberOfFiles, item.status)
        } else if (item is MessageDataTransfer) {
            // The received payload is wrapped in a new DataTransfer before it is handed to the
            // subscriber.
            subscriber.onUpdateFileTransfer(carIdentifier, DataTransfer(item.data))
        }
    }

}
