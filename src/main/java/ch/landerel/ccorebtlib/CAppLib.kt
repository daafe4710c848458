/*
 * Wraps a bound CAppLibService in a single per-process facade that scans for nearby cars over
 * Bluetooth, keeps the lists of active reservations and service jobs, and passes results to the
 * registered listeners. Construction sets the state to STARTING and starts binding. When the
 * service connects, the connection callback wires up the listener, the Interceptor, the Bluetooth
 * handler and the database change receivers, then sets the state to ACTIVE. Until then, most API
 * calls return without doing anything. Reservation, service-job and scan callbacks are posted to
 * the main looper, so listeners always run on the UI thread.
 */
package ch.landerel.ccorebtlib

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import ch.landerel.ccorebtlib.bluetooth.BLEConfig
import ch.landerel.ccorebtlib.bluetooth.BluetoothHandler
import ch.landerel.ccorebtlib.bluetooth.BluetoothHandlerListener
import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Reservation
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.service.ServiceJob
import ch.landerel.ccorebtlib.interfaces.AdvancedScannerListener
import ch.landerel.ccorebtlib.interfaces.BluetoothListener
import ch.landerel.ccorebtlib.interfaces.ScannerListener
import ch.landerel.ccorebtlib.networking.AccessTokenStorage
import ch.landerel.ccorebtlib.networking.NetworkHandler
import ch.landerel.ccorebtlib.utilities.SingletonHolder
import ch.landerel.ccorebtlib.utils.CAppLibLogLevel
import ch.landerel.ccorebtlib.utils.Logger
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Path

/**
 * The constructor is private, so instances come from the companion's SingletonHolder. As a
 * CAppLibService.Listener, the object learns from the service when reservations or service jobs
 * change.
 */
class CAppLib private constructor(val context: Context) : CAppLibService.Listener {

    // Service
    interface ServiceListener {
        fun onCAppLibServiceStateChanged(state: ServiceState)
    }

    /**
     * The state is OFF before binding and after a disconnect, STARTING from init until the
     * connection callback runs, and ACTIVE after it.
     */
    enum class ServiceState {
        OFF, STARTING, ACTIVE;
    }

    private var service: CAppLibService? = null
    var serviceListener: ServiceListener? = null
    var serviceState: ServiceState = ServiceState.OFF
        /**
         * The setter calls the listener synchronously on the caller's thread for every assignment,
         * even if the value does not change.
         */
        internal set(newState) {
            field = newState
            serviceListener?.onCAppLibServiceStateChanged(newState)
        }

    // CCOM
    var ccom: NetworkHandler

    // Bluetooth
    var bluetoothState: BluetoothState
        /**
         * Only bluetoothHandlerListener changes this value.
         */
        private set
    private var bluetoothListener: BluetoothListener? = null

    // Reservation/ServiceJob Handling and Scanning
    private var scannerListener: ScannerListener? = null
    /**
     * The Interceptor is built from the service's components on connect and is attached as the
     * actions of every car the scan discovers.
     */
    private var interceptor: Interceptor? = null
    /**
     * This value is read each time startScan runs, so a change only affects the next scan.
     */
    var captureProximity: Boolean = false

    var reservations: MutableList<Reservation> = mutableListOf()
        /**
         * Assigning a new list goes through this setter. Mutating the list in place with clear or
         * addAll does not, which is why addReservations posts its own callback.
         */
        internal set(newReservations) {
            field = newReservations

            // The runnable reads field when it runs on the main thread, so if the field is
            // assigned again before then, the listener sees the later list.
            Handler(Looper.getMainLooper()).post {
                // Invoke ScannerListener
                if (scannerListener != null) {
                    Logger.default?.info("CAppLib", "API: Invoke scannerListener didUpdateReservations: ${field.size}")
                }
                scannerListener?.didUpdateReservations(field)
            }
        }

    private var advancedScannerListener: AdvancedScannerListener? = null
    var serviceJobs: MutableList<ServiceJob> = mutableListOf()
        /**
         * Like reservations, every assignment posts a didUpdateServiceJobs callback on the main
         * thread with the list current at run time.
         */
        internal set(newServiceJobs) {
            field = newServiceJobs

            Handler(Looper.getMainLooper()).post {
                // Invoke ScannerListener
                if (advancedScannerListener != null) {
                    Logger.default?.info("CAppLib", "API: Invoke scannerListener didUpdateServiceJobs: ${field.size}")
                }
                advancedScannerListener?.didUpdateServiceJobs(field)
            }
        }

    // Retrieve current log file contents and delete current log file.
    fun getLog(): String {
        // Returns an empty string if the logger has no preview file.
        val logFile = Logger.getInstance(context).logFilePreview ?: return ""

        // Each line read gets a trailing newline, so non-empty output always ends with one. The
        // file is deleted only after a full read, and any read error returns an empty string
        // without deleting it.
        try {
            val fileInputStream = FileInputStream(logFile)
            val stringBuilder = StringBuilder()
            val bufferedReader = BufferedReader(InputStreamReader(fileInputStream))
            var line: String?

            while (bufferedReader.readLine().also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }

            bufferedReader.close()
            logFile.delete()
            return stringBuilder.toString()
        } catch (e: FileNotFoundException) {
            Log.e("CAppLib", Log.getStackTraceString(e))
        } catch (e: IOException) {
            Log.e("CAppLib", Log.getStackTraceString(e))
        }

        return ""
    }

    /**
     * Searches the service's car list from the start and returns the first car whose carId
     * matches, or null if none does. Each call logs twice, once here and once in the getter.
     */
    fun nearbyCar(carId: String): Car? {
        Logger.default?.info("CAppLib", "API: Get nearby car by id $carId")
        return nearbyCars.firstOrNull { it.carId == carId }
    }

    val nearbyCars: List<Car>
        get() {
            Logger.default?.info("CAppLib", "API: get list of nearby cars")
            // This requires a bound service, because the !! throws a NullPointerException while
            // the service is null.
            return service!!.allCars
        }

    fun pushInternalLogfileToServer() {
        Logger.default?.info("CAppLib", "API: pushInternalLogfileToServer()")
        service?.pushLogToServer()
    }

    fun refresh() {
        refresh(false)
    }

    fun refresh(scanInfinite: Boolean = false) {
        // A null timeout makes startScan run without a duration limit. Otherwise the scan uses 3
        // seconds.
        val timeoutSeconds: Int? = if (scanInfinite) null else 3
        refresh(timeoutSeconds)
    }

    /**
     * When bound, this starts a scan, reloads reservations and syncs with the server, then reloads
     * service jobs without syncing again, because reloadReservations has already synced.
     */
    fun refresh(timeoutSeconds: Int?) {
        Logger.default?.info("CAppLib", "API: refresh()")
        if (service == null) return
        startScan(timeoutSeconds)
        reloadReservations()
        reloadServiceJobs(false)
    }

    fun registerAdvancedScannerListener(listener: AdvancedScannerListener) {
        Logger.default?.info("CAppLib", "API: register advanced scanner listener")
        // Only one advanced listener is kept, so registering another one replaces it.
        if (advancedScannerListener != listener) {
            advancedScannerListener = listener
        }
    }

    fun registerBluetoothListener(listener: BluetoothListener) {
        Logger.default?.info("CAppLib", "API: register bluetooth listener")
        // This replaces any previous Bluetooth listener. Only one is kept.
        bluetoothListener = listener
    }

    fun registerScannerListener(listener: ScannerListener) {
        Logger.default?.info("CAppLib", "API: register scanner listener")
        // Only one scanner listener is kept, so a new registration replaces the previous one.
        if (scannerListener != listener) {
            scannerListener = listener
        }
    }

    fun reloadReservations() {
        Logger.default?.info("CAppLib", "API: reloadReservations()")
        // The existing list object is cleared and refilled rather than replaced, so references the
        // listener already holds see the new contents.
        service?.let {
            reservations.clear()
            addReservations(it.fetchActiveReservations())
            it.syncWithServer()
        }
    }

    fun reloadServiceJobs(online: Boolean) {
        Logger.default?.info("CAppLib", "API: reloadServiceJobs()")
        service?.let {
            // The online flag only controls whether syncWithServer runs after the local fetch.
            serviceJobs = it.fetchActiveServiceJobs().toMutableList()
            if (online) it.syncWithServer()
        }
    }

    /**
     * The service calls this through its Listener. The assignment goes through the setter, which
     * posts didUpdateReservations.
     */
    override fun reservationsDidChange() {
        service?.let {
            reservations = it.fetchActiveReservations().toMutableList()
        }
    }

    override fun serviceJobsDidChange() {
        service?.let {
            serviceJobs = it.fetchActiveServiceJobs().toMutableList()
        }
    }

    fun reset() {
        Logger.default?.info("CAppLib", "API: reset()")

        // The access token is always removed. The service is reset only if it is bound.
        AccessTokenStorage().removeAccessToken(context)
        service?.reset()
    }

    fun setConsoleLogLevel(level: CAppLibLogLevel) {
        Logger.default?.info("CAppLib", "API: setConsoleLogLevel($level)")

        // This sets a forced level for console output on the Logger instance, which is separate
        // from the file log level set below.
        Logger.getInstance(context).forcedConsoleLogLevel =
            Logger.Level.fromCAppLibLogLevel(level)
        Logger.getInstance(context).info("CAppLib", "Update log level for system console output.")
    }

    fun setFileLogLevel(level: CAppLibLogLevel) {
        Logger.default?.info("CAppLib", "API: setFileLogLevel($level)")

        Logger.getInstance(context).forcedFileLogLevel = Logger.Level.fromCAppLibLogLevel(level)
        Logger.getInstance(context).info("CAppLib", "Update log level for file logging.")
    }

    fun scanForNearbyCars(timeout: Int) {
        Logger.default?.info("CAppLib", "API: scanForNearbyCars(timeout: $timeout)")
        // startScan clamps the timeout to the range 1 to 10 seconds.
        startScan(timeout)
    }

    fun scanForNearbyCars() {
        Logger.default?.info("CAppLib", "API: scanForNearbyCars()")
        startScan(3)
    }

    fun scanForNearbyCars(infinite: Boolean = false) {
        Logger.default?.info("CAppLib", "API: scanForNearbyCars(infinite: $infinite)")
        // True scans with no time limit. False uses the same 3-second default as the no-argument
        // overload.
        if (infinite) {
            startScan(null)
        } else {
            startScan(3)
        }
    }

    fun stopScan() {
        Logger.default?.info("CAppLib", "API: stopScan()")
        service?.stopScanForNearbyCars()
    }

    // Internal functions
    internal fun sendFileToCCom(path: Path, completion: (Boolean) -> Unit) {
        // Completion receives the Boolean result that the service reports for the upload.
        service?.sendFileToServer(path) {
            completion(it)
        }
    }

    // Append reservations to the current list and notify the ScannerListener
    private fun addReservations(newReservations: List<Reservation>) {
        // The listener gets the live reservations list itself, not a copy taken at this moment.
        reservations.addAll(newReservations)

        Handler(Looper.getMainLooper()).post {
            // Invoke ScannerListener
            if (scannerListener != null) {
                Logger.default?.info("CAppLib", "API: Invoke scannerListener didUpdateReservations: ${reservations.size}")
            }
            scannerListener?.didUpdateReservations(reservations)
        }
    }

    /**
     * This is registered as the database's reservation change receiver on connect. Unlike
     * reloadReservations, it refetches without syncing with the server.
     */
    private fun reservationsDidChangeInDatabase() {
        service?.let {
            reservations.clear()
            addReservations(it.fetchActiveReservations())
        }
    }

    private fun serviceJobsDidChangeInDatabase() {
        service?.let {
            serviceJobs = it.fetchActiveServiceJobs().toMutableList()
        }
    }

    private fun startScan(durationSeconds: Int?) {
        // If the service is not bound or cannot scan right now, this returns with no listener
        // callbacks at all.
        if (service == null) return
        if (service?.canScanForNearbyCars == false) return

        // Timeout minimum time is 1 seconds and maximum is 10 seconds
        val actualDurationSeconds: Int? =
            if (durationSeconds == null)
                null
            else if (durationSeconds > 10)
                10
            else if (durationSeconds < 1)
                1
            else
                durationSeconds

        // This is posted before the scan starts, so the listener gets didStartScanning and then
        // the cars already known, with service-mode cars filtered out.
        Handler(Looper.getMainLooper()).post {
            // Invoke ScannerListener
            scannerListener?.let {
                Logger.default?.info("CAppLib", "API: Invoke scannerListener didStartScanning")
                if (service?.isScanningContinuously == true) {
                    Logger.default?.info("CAppLib", " * Further scannerListener car update messages are disabled for continuous scans.")
                }
            }
            scannerListener?.didStartScanning()
            if (scannerListener != null && service?.isScanningContinuously == false) {
                Logger.default?.info(
                    "CAppLib",
                    "API: Invoke scannerListener didUpdateNearbyCars: ${nearbyCars.size}"
                )
            }
            scannerListener?.didUpdateNearbyCars(nearbyCars.filter { !it.isServiceMode })
        }
        // The first lambda runs for each discovery. car may be null, and allDiscoveredCars is the
        // full list found so far.
        service!!.scanForNearbyCars(
            BLEConfig.BLE_CCORE_BT_SERVICE_UUID,
            actualDurationSeconds,
            captureProximity,
            { car: Car?, allDiscoveredCars: List<Car> ->
                // Assign current action handler to the discovered car
                car?.let { car1 ->
                    car1.actions = interceptor
                    // count calls assignCarWhenValid on every reservation without stopping early,
                    // and any match triggers a refetch through reservationsDidChange.
                    val reservationsUpdateCount = reservations.count { it.assignCarWhenValid(car1) }
                    if (reservationsUpdateCount > 0) reservationsDidChange()
                }

                // Every reservation checks its assigned car against the full discovered list. Any
                // change refetches the reservations.
                val reservationUpdateCount = reservations.count { it.removeUnknownCar(allDiscoveredCars) }
                if (reservationUpdateCount > 0) reservationsDidChange()

                // Discovered cars are split by isServiceMode. Normal cars go to the scanner
                // listener and service-mode cars go to the advanced scanner listener.
                val defaultCars = allDiscoveredCars.filter { !it.isServiceMode }
                val serviceCars = allDiscoveredCars.filter { it.isServiceMode }

                Handler(Looper.getMainLooper()).post {
                    // Invoke ScannerListener
                    scannerListener?.let {
                        if (service?.isScanningContinuously == false) {
                            Logger.default?.info(
                                this.javaClass.simpleName,
                                "API: Invoke scannerListener didUpdateNearbyCars ${defaultCars.size}"
                            )
                        }
                    }
                    scannerListener?.didUpdateNearbyCars(defaultCars)

                    if (advancedScannerListener != null && service?.isScanningContinuously == false) {
                        Logger.default?.info(
                            this.javaClass.simpleName,
                            "API: Invoke advancedScannerListener didUpdateServiceJobVehicles ${serviceCars.size}"
                        )
                    }
                    advancedScannerListener?.didUpdateServiceJobVehicles(serviceCars)
                }
            },
            { allDiscoveredCars: List<Car>, error: CAppLibError? ->
                if (error != null && error == CAppLibError.CAR_SCANNER_ALREADY_ACTIVE) {
                    Logger.getInstance(context).warn(this.javaClass.simpleName, "Car scanner already active.")
                } else {
                    Logger.getInstance(context).info(
                        this.javaClass.simpleName,
                        "Did end scanning for nearby cars. Found ${allDiscoveredCars.size} cars."
                    )
                    Handler(Looper.getMainLooper()).post {
                        // Invoke ScannerListener
                        if (error != null) {
                            if (scannerListener != null) {
                                Logger.default?.info(
                                    this.javaClass.simpleName,
                                    "API: Invoke scannerListener didEndScanningWithError $error"
                                )
                            }
                            scannerListener?.didEndScanningWithError(error)
                        } else {
                            if (scannerListener != null) {
                                Logger.default?.info(
                                    this.javaClass.simpleName,
                                    "API: Invoke scannerListener didEndScanning"
                                )
                            }
                            scannerListener?.didEndScanning()
                        }
                    }
                }
            }
        )
    }

    // BluetoothHandler

    internal val bluetoothHandlerListener = object : BluetoothHandlerListener {
        // The value starts at -1. It is a property of the BluetoothHandlerListener interface.
        override var bluetoothHandlerReceiverKey : Int = -1
        override fun bluetoothDidUpdateState(state: BluetoothHandler.State) {
            // SCANNING maps to ACTIVE and INACTIVE maps to UNAVAILABLE, so going from ACTIVE to
            // SCANNING gives ACTIVE to ACTIVE and no callback.
            val newState = when (state) {
                BluetoothHandler.State.ACTIVE -> {
                    BluetoothState.ACTIVE
                }

                BluetoothHandler.State.INACTIVE -> {
                    BluetoothState.UNAVAILABLE
                }

                BluetoothHandler.State.SCANNING -> {
                    BluetoothState.ACTIVE
                }

                BluetoothHandler.State.UNKNOWN -> {
                    BluetoothState.UNKNOWN
                }
            }

            // Check if bluetooth state actually changed
            val lastState = bluetoothState
            bluetoothState = newState
            // The state is always stored, but the listener is called only when the mapped value
            // actually differs from the previous one.
            if (lastState != newState) {
                bluetoothListener?.onBluetoothStateDidChange(newState)
            }
        }
    }

    // Connection to Service
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The safe cast gives a null service when the binder is of any other type, and the
            // failure branch below logs that.
            val binder = service as? CAppLibService.KCAppLibServiceBinder

            this@CAppLib.service = binder?.service

            if (this@CAppLib.service != null) {
                Logger.getInstance(context).i("", "CAppLibService connected.")
            } else {
                Logger.getInstance(context).e("", "Failed to connect CAppLibService.")
            }

            // Perform Initialization
            this@CAppLib.service?.let {
                // Setting the listener and building the Interceptor come first. After that, the
                // Bluetooth listener is registered and the database change receivers are bound to
                // this instance.
                it.listener = this@CAppLib
                interceptor = Interceptor(
                    it.queueManager,
                    it.databaseHandler,
                    it.sessionHandler,
                    it.applicationContext
                )
                // Register BluetoothHandler Listener
                it.bluetoothHandler.register(bluetoothHandlerListener)
                it.databaseHandler.reservationChangeReceiver = this@CAppLib::reservationsDidChangeInDatabase

                it.databaseHandler.serviceJobChangeReceiver = this@CAppLib::serviceJobsDidChangeInDatabase
            }

            serviceState = ServiceState.ACTIVE
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // This only changes the state and logs. The service reference and listeners are left
            // as they are.
            serviceState = ServiceState.OFF
            Logger.getInstance(context).i("", "CAppLibService disconnected.")
        }
    }

    /**
     * The companion supplies getInstance(context), which builds the singleton through the private
     * constructor reference.
     */
    companion object : SingletonHolder<CAppLib, Context>(::CAppLib) {

        // MARK: - Static Accessors
        internal fun currentUserId(context: Context): String? {
            // Returns null if no user was stored.
            val user = User.recover(context)
            return user?.userIdString
        }

        const val libVersion = "1000000"

        // MARK: - Static Functions
        // Set User
        @JvmStatic
        fun setUserId(userId: String, appKey: String, context: Context): Boolean {
            Logger.default?.info(this::class.java.simpleName, "API: set userId and appKey from strings")
            // Returns false without changing anything if AppKey.create rejects the key string.
            val appKeyObject = AppKey.create(appKey) ?: return false
            return setUser(userId, appKeyObject, context)
        }

        @JvmStatic
        fun setUser(userId: String, appKey: AppKey, context: Context): Boolean {
            Logger.default?.info(this::class.java.simpleName, "API: set userId with appKey object")

            // Returns false if User.create rejects the pair, and in that case nothing is logged to
            // the user or stored.
            val user = User.create(userId, appKey)
            if (user == null) {
                return false
            } else {
                Logger.getInstance(context).logfileToUser = user

                val currentUser = User.recover(context)
                // If a different user was stored before, the library is reset, which removes the
                // token and resets the service, before the new user is saved. The same user, or no
                // previous user, skips the reset.
                if (currentUser != null && currentUser.userIdString != user.userIdString) {
                    Logger.getInstance(context).info((::CAppLib).javaClass.simpleName, "User has changed, resetting library.")
                    getInstance(context).reset()
                }
                user.store(context)
                return true
            }
        }
    }

    /**
     * The service field is still null at this point, so ccom is always a new
     * NetworkHandler(context).
     */
    init {
        // Check if we are already bound to the service
        ccom = service?.networkHandler ?: NetworkHandler(context)

        // serviceListener is still null here, so this assignment notifies no one.
        serviceState = ServiceState.STARTING
        val serviceBSuccess =
            context.bindService(Intent(context, CAppLibService::class.java), connection, Context.BIND_AUTO_CREATE)
        Logger.getInstance(context).debug("CAppLib", "Service binding result: $serviceBSuccess")
        // The Bluetooth state stays UNAVAILABLE until the Bluetooth handler reports a state.
        bluetoothState = BluetoothState.UNAVAILABLE
    }
}
