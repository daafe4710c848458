/*
 * Represents one Bluetooth vehicle found by scanning, and is the object the app uses to talk to
 * it. Public calls such as connect, login, logout, endReservation, recover and the data requests
 * first check busy state and pending work. They then hand the job to the CarActionHandler in
 * actions, usually through a procedure object that stays stored until it reports completion.
 * Results come back through the CarSubscriber callbacks, which pass them to a stored one-shot
 * completion or to the CarListener and move pending procedures forward. Scan updates refresh the
 * identity fields and a one-second RSSI window that drives proximity, while equality and hashing
 * use only the Bluetooth address.
 */
package ch.landerel.ccorebtlib.entities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.content.FileProvider

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.bluetooth.ScanDiscoveryManufacturerData
import ch.landerel.ccorebtlib.entities.internal.CarCapabilities
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.entities.internal.CarSubscriber
import ch.landerel.ccorebtlib.entities.service.FileUploader
import ch.landerel.ccorebtlib.entities.vehicleState.GPSData
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleState
import ch.landerel.ccorebtlib.interfaces.CarActionHandler
import ch.landerel.ccorebtlib.interfaces.CarListener
import ch.landerel.ccorebtlib.interfaces.FileUploaderListener
import ch.landerel.ccorebtlib.interfaces.ServiceJobListener
import ch.landerel.ccorebtlib.messaging.DataTransfer
import ch.landerel.ccorebtlib.messaging.Notification
import ch.landerel.ccorebtlib.utilities.ProximityCalculator
import ch.landerel.ccorebtlib.utils.Logger

import com.welie.blessed.BluetoothPeripheral

import java.nio.file.Path
import java.util.Date

/**
 * Equality and hashing use only btAddress, while compareTo orders by organisation id and then
 * vehicle id. The name is mutable because updateManufacturerData replaces it with the advertised
 * complete name.
 */
class Car(val btAddress: String,
          var name: String?) : CarSubscriber, Comparable<Car> {
    /**
     * The identity fields stay null until updateManufacturerData copies them from a scan
     * advertisement. Both carIdentifier and isServiceMode need organizationId and vehicleId to be
     * set.
     */
    var vehicleId: Int? = null
        internal set
    var organizationId: Int? = null
        internal set
    var serialNo: Int? = null
        internal set
    /**
     * Stored so isDifferent can detect a change in the advertised flags.
     */
    internal var flags: Int? = null
    /**
     * Replaced by a CarCapabilities built from the advertised version; requestVehicleState reads
     * its vehicleState flag.
     */
    internal var capabilities: CarCapabilities = CarCapabilities.default
    /**
     * DISCONNECTED_UNEXPECTED differs from DISCONNECTED in two ways: the listener gets a
     * CONNECTION_LOST error, and pending procedures are not told about the disconnect.
     */
    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        DISCONNECTED_UNEXPECTED
    }
    internal var state: ConnectionState = ConnectionState.DISCONNECTED
        set(value) {
            // Assigning the current value again returns here, so the listener hears each
            // transition only once.
            if (field == value) return
            field = value
            // isConnected is derived here, so it is true only while the state is CONNECTED.
            isConnected = value == ConnectionState.CONNECTED
            // Only logout and end-reservation procedures that have not completed are told about
            // the disconnect; login and recover procedures are not informed here.
            if (value == ConnectionState.DISCONNECTED) {
                logoutProcedure?.let {
                    if (!it.hasCompleted) {
                        it.disconnected()
                    }
                }
                endReservationProcedure?.let {
                    if (!it.hasCompleted) {
                        it.disconnected()
                    }
                }
            }
            // Listener calls are posted to the main looper, so they run after the setter returns
            // and on the UI thread, whatever thread changed the state.
            Handler(Looper.getMainLooper()).post {
                when (value) {
                    ConnectionState.CONNECTING -> {
                        listener?.onCarIsConnecting(this)
                    }
                    ConnectionState.CONNECTED -> {
                        listener?.onCarDidConnect(this)
                    }
                    ConnectionState.DISCONNECTING -> {
                        listener?.onCarIsDisconnecting(this)
                    }
                    ConnectionState.DISCONNECTED -> {
                        listener?.onCarDidDisconnect(this)
                    }
                    ConnectionState.DISCONNECTED_UNEXPECTED -> {
                        listener?.onCarDidDisconnectWithError(
                            this, CAppLibError.CONNECTION_LOST
                        )
                    }
                    else -> {}
                }
            }
        }
    /**
     * Starts at the value the calculator gives for no reading; updateProximity replaces it.
     */
    var proximity: Proximity = ProximityCalculator.relativeProximity(null)
        internal set
    /**
     * Recent signal strengths keyed by the time each arrived. updateProximity adds one entry per
     * reading and drops entries older than one second. Two readings in the same millisecond share
     * a key, so the later one replaces the earlier one.
     */
    internal var RSSIs = HashMap<Date, Int>()
    var isConnected: Boolean = false
        internal set
    internal var lastSeen: Date? = null
    /**
     * Works together with waitingForServiceMessage: messageHasBeenSent reports to this listener
     * only while that flag is true.
     */
    internal var serviceJobListener: ServiceJobListener? = null
    internal var waitingForServiceMessage =  false
    /**
     * Setting a listener resets the action handler for this car's identifier, but only when both
     * the organisation id and the vehicle id are known.
     */
    var listener: CarListener? = null
        set(value) {
            if (value != null) {
                Logger.default?.info("Car", "API: set car listener")
            } else {
                Logger.default?.info("Car", "API: set car listener to null")
            }
            field = value
            val info = carIdentifier
            if (info != null) {
                actions?.reset(info)
            }
        }
    internal var actions: CarActionHandler? = null

    /**
     * There is one slot per procedure kind. Each public entry point creates a new procedure only
     * when its slot is empty or holds a completed procedure, and that slot is what refuses a
     * second concurrent call of the same kind.
     */
    private var loginProcedure: LoginProcedure? = null
    private var logoutProcedure: LogoutProcedure? = null
    private var endReservationProcedure: EndReservationProcedure? = null
    private var recoverProcedure: RecoverProcedure? = null
    private var uploader: FileUploader? = null

    /**
     * One-shot completions for data requests. Each slot keeps only the latest caller, is invoked
     * by the matching CarSubscriber callback and is then cleared.
     */
    private var dashboardResult: DashboardResult? = null
    private var fuelCardPinResult: FuelCardPinResult? = null
    private var vehicleStateResult: VehicleStateResult? = null
    private var gpsResult: GPSResult? = null
    /**
     * The setter notifies the listener synchronously on every assignment, repeated values
     * included, on the assigning thread. In this class only the dashboard callback assigns it.
     */
    internal var authState: Car.AuthState = AuthState.UNKNOWN
        set(value) {
            field = value
            listener?.car(this, value)
        }
    /**
     * The last dashboard accepted by the dashboard callback; it is cleared again when that
     * dashboard shows the car logged out.
     */
    var dashboard: Dashboard? = null
        internal set

    /**
     * Disconnects through the action handler but keeps procedures that are still running, so they
     * can still receive errors or the disconnected state. Only completed procedures and the
     * dashboard and GPS completions are dropped; pending fuel-card PIN and vehicle-state
     * completions are kept.
     */
    internal fun internalDisconnect() {
        Logger.default?.info("Car", "internalDisconnect()")
        actions?.disconnect(this)
        recoverProcedure?.let { if (it.hasCompleted) { recoverProcedure = null } }
        loginProcedure?.let { if (it.hasCompleted) { loginProcedure = null } }
        logoutProcedure?.let { if (it.hasCompleted) { logoutProcedure = null } }
        endReservationProcedure?.let {
            if (it.hasCompleted) {
                endReservationProcedure = null
            }
        }
        dashboardResult = null
        gpsResult = null
    }

    // MARK: - Callback -

    internal fun messageHasBeenSent(success: Boolean) {
        // Reports the send result once and clears the flag, so later sends are not reported until
        // the flag is set again.
        if (waitingForServiceMessage) {
            serviceJobListener?.serviceCar(this, success)
            waitingForServiceMessage = false
        }
    }

    /**
     * Passes the notification straight to the service-job listener on the calling thread, without
     * checking the identifier.
     */
    override fun onObsInitNotification(carIdentifier: CarIdentifier, notification: Notification) {
        Logger.default?.info("Car", "API: Invoke service job listener with a notification")
        serviceJobListener?.serviceCar(this, notification)
    }

    override fun onUpdateFileTransfer(carIdentifier: CarIdentifier, data: DataTransfer) {
        // On devices below Android O (API 26), file-transfer updates are dropped here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uploader?.fileTransferUpdated(data)
        }
    }

    override fun onStartFileTransfer(
        carIdentifier: CarIdentifier,
        numberOfFiles: Int,
        status: Int
    ) {
        // Same API-level gate as onUpdateFileTransfer; on older devices the uploader is never told
        // that the transfer started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uploader?.fileTransferStarted(numberOfFiles, status)
        }
    }

    // MARK: - Actions -
    fun connect() {
        Logger.default?.info("Car", "API: connect()")
        // Without an action handler this call does nothing and reports nothing.
        actions?.connect(this)
    }
    /**
     * Unlike internalDisconnect, this releases every procedure whether it has finished or not, so
     * the next login or logout starts fresh. The released procedures are not called.
     */
    fun disconnect(){
        Logger.default?.info("Car", "API: disconnect()")
        actions?.disconnect(this)
        recoverProcedure = null
        loginProcedure = null
        logoutProcedure = null
        endReservationProcedure = null
        dashboardResult = null
        gpsResult = null
    }
    /**
     * Shortcut that keeps the connection open after a successful login.
     */
    fun login(reservation: Reservation?, completion: LoginResult) {
        login(reservation, false, completion)
    }


    /**
     * Checks run in order. A disconnecting car answers BUSY. A free login slot with no action
     * handler answers INTERNAL_LIBRARY_ERROR. A login that is still running answers
     * BLOCKED_BY_OTHER_OPERATION. Every answer is posted to the main looper.
     */
    fun login(reservation: Reservation?, disconnectOnSuccess: Boolean, completion: LoginResult) {
        Logger.default?.info("Car", "API: login(reservation: ${reservation?.identifier}, disconnectOnSuccess: $disconnectOnSuccess)")
        if (!isNotBusy()) {
            Logger.default?.warn("Car", "Login is called, but connection is busy.")
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${ CAppLibError.BUSY }"
                )
                completion.onCompletion(CAppLibError.BUSY)
            }
            return
        }
        // Only an earlier login blocks a new login; a pending logout, end-reservation or recover
        // procedure does not.
        if (loginProcedure == null || loginProcedure?.hasCompleted == true) {
            // This error goes to the car listener rather than to the completion, so the caller's
            // completion is not invoked on this path.
            if (actions == null) {
                Logger.default?.error("Car", "Car has no action handler.")
                // invoke error
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke error listener: ${ CAppLibError.INTERNAL_LIBRARY_ERROR }"
                    )
                    listener?.car(this, CAppLibError.INTERNAL_LIBRARY_ERROR)
                }
                return
            }
            loginProcedure = LoginProcedure(this, reservation, actions!!)
            // disconnectOnSuccess is passed to the procedure, and whatever error it reports is
            // handed to the completion on the main looper.
            loginProcedure?.performLogin(disconnectOnSuccess) {error ->
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke login completion block."
                    )
                    completion.onCompletion(error)
                }
            }
        } else {
            Logger.default?.warn("Car", "Login is called, but another procedure is still pending.")
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${ CAppLibError.BLOCKED_BY_OTHER_OPERATION }"
                )
                completion.onCompletion(
                    CAppLibError.BLOCKED_BY_OTHER_OPERATION
                )
            }
        }
    }
    /**
     * Same gating as login, using the logout slot: BUSY while disconnecting,
     * INTERNAL_LIBRARY_ERROR to the listener when there is no handler, and
     * BLOCKED_BY_OTHER_OPERATION while an earlier logout is still running.
     */
    fun logout(completion: LogoutResult) {
        Logger.default?.info("Car", "API: logout()")
        if (!isNotBusy()) {
            Logger.default?.warn("Car", "Logout is called, but connection is busy.")
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${CAppLibError.BUSY}"
                )
                completion.onCompletion(CAppLibError.BUSY)
            }
            return
        }
        if (logoutProcedure == null || logoutProcedure?.hasCompleted == true) {
            if (actions == null) {
                Logger.default?.error("Car", "Car has no action handler.")
                // invoke error
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke error listener: ${CAppLibError.INTERNAL_LIBRARY_ERROR}"
                    )
                    listener?.car(this, CAppLibError.INTERNAL_LIBRARY_ERROR)
                }
                return
            }
            logoutProcedure = LogoutProcedure(this, actions!!)
            logoutProcedure?.performLogout { error ->
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke logout completion block."
                    )
                    completion.onCompletion(error)
                }
            }
        } else {
            Logger.default?.warn("Car", "Logout was called, but another procedure is still pending.")
            // invoke error on MainThread
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${ CAppLibError.BLOCKED_BY_OTHER_OPERATION }"
                )
                completion.onCompletion(
                    CAppLibError.BLOCKED_BY_OTHER_OPERATION
                )
            }
        }
    }
    /**
     * Same gating as login, using the end-reservation slot; the reservation is passed to the
     * procedure and may be null.
     */
    fun endReservation(reservation: Reservation?, completion: EndReservationResult) {
        Logger.default?.info("Car", "API: endReservation(reservation: ${reservation?.identifier})")
        if (!isNotBusy()) {
            Logger.default?.warn("Car", "EndReservation is called, but connection is busy.")
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${CAppLibError.BUSY}"
                )
                completion.onCompletion(CAppLibError.BUSY)
            }
            return
        }
        if (endReservationProcedure == null || endReservationProcedure?.hasCompleted == true) {
            if (actions == null) {
                Logger.default?.error("Car", "Car has no action handler.")
                // invoke error
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke error listener: ${CAppLibError.INTERNAL_LIBRARY_ERROR}"
                    )
                    listener?.car(this, CAppLibError.INTERNAL_LIBRARY_ERROR)
                }
                return
            }
            endReservationProcedure = EndReservationProcedure(this, reservation, actions!!)
            endReservationProcedure?.performEndReservation { error ->
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke endReservation completion block."
                    )
                    completion.onCompletion(error)
                }
            }
        } else {
            Logger.default?.warn("Car", "EndReservation was called, but another procedure is still pending.")
            // invoke error on MainThread
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${ CAppLibError.BLOCKED_BY_OTHER_OPERATION }"
                )
                completion.onCompletion(
                    CAppLibError.BLOCKED_BY_OTHER_OPERATION
                )
            }
        }
    }

    /**
     * Has no completion parameter. BUSY, BLOCKED_BY_OTHER_OPERATION, INTERNAL_LIBRARY_ERROR and
     * the recovered auth state are all reported through the car listener.
     */
    fun recover() {
        Logger.default?.info("Car", "API: recover()")
        if (!isNotBusy()) {
            Logger.default?.warn("Car", "Recover is called, but connection is busy.")
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${CAppLibError.BUSY}"
                )
                listener?.car(
                    this, CAppLibError.BUSY
                )
            }
            return
        }
        if (recoverProcedure == null || recoverProcedure?.hasCompleted == true) {
            if (actions == null) {
                Logger.default?.error("Car", "Car has no action handler.")
                // invoke error
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke error listener: ${ CAppLibError.INTERNAL_LIBRARY_ERROR }"
                    )
                    listener?.car(this, CAppLibError.INTERNAL_LIBRARY_ERROR)
                }
                return
            }
            recoverProcedure = RecoverProcedure(this, actions!!)
            // One callback may carry both a state and an error; the listener gets the state first
            // and then the error.
            recoverProcedure?.performRecover { state, error ->
                Handler(Looper.getMainLooper()).post {
                    state?.let {
                        Logger.default?.info(
                            this.javaClass.simpleName,
                            "API: Invoke auth state listener: ${it.name}"
                        )
                        listener?.car(this, it)
                    }
                    error?.let {
                        Logger.default?.info(
                            this.javaClass.simpleName,
                            "API: Invoke error listener: ${it.name}"
                        )
                        listener?.car(this, it)
                    }
                }
            }
        } else {
            Logger.default?.warn(
                "Car",
                "Recover is called, but another procedure is still pending."
            )
            // invoke error on MainThread
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${ CAppLibError.BLOCKED_BY_OTHER_OPERATION }"
                )
                listener?.car(
                    this,
                    CAppLibError.BLOCKED_BY_OTHER_OPERATION
                )
            }
        }
    }

    /**
     * Stores the completion, replacing any earlier one that has not been answered, then asks the
     * handler for dashboard data. The answer arrives in car(carIdentifier, dashboard) and a
     * failure in car(carIdentifier, error). Without a handler the completion stays stored and no
     * request is sent.
     */
    fun requestDashboard(completion: DashboardResult) {
        Logger.default?.info("Car", "API: requestDashboard()")
        dashboardResult = completion
        actions?.requestCarData(
            Interceptor.CarData.DASHBOARD,
            this
        )
    }
    /**
     * FuelCardPinResult has no failure method, so errors leave this completion in place; only a
     * PIN callback clears it.
     */
    fun requestCardPin(completion: Car.FuelCardPinResult) {
        Logger.default?.info("Car", "API: requestCardPin()")
        fuelCardPinResult = completion
        actions?.requestCarData(Interceptor.CarData.PIN, this)
    }
    fun requestLatestGPSPosition(completion: GPSResult) {
        Logger.default?.info("Car", "API: requestLatestGPSPosition()")
        gpsResult = completion
        actions?.requestCarData(Interceptor.CarData.GPS, this)
    }
    fun requestVehicleState(completion: VehicleStateResult) {
        Logger.default?.info("Car", "API: requestVehicleState()")
        // When the capabilities say the car has no vehicle state, onFailure runs synchronously on
        // the caller's thread and no request is sent.
        if (!capabilities.vehicleState) {
            completion.onFailure(CAppLibError.DATA_UNAVAILABLE_BY_CAR)
            Logger.default?.info("Car", "API: Invoke error completion for requestVehicleState(), data is unavailable by the car.")
            return
        }
        vehicleStateResult = completion
        actions?.requestCarData(Interceptor.CarData.VEHICLE_STATE, this)
    }

    /**
     * Unlike the procedures, uploads are not refused while the car is disconnecting; only an
     * unfinished upload blocks a new one. Progress updates are posted to the main looper.
     */
    fun uploadLogfile(context: Context, callback: FileUploaderListener) {
        Logger.default?.info("Car", "API: uploadLogfile()")
        if (uploader == null || uploader?.hasCompleted == true) {
            if (actions == null) {
                Logger.default?.error("Car", "Car has no action handler.")
                // invoke error
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke error listener: ${CAppLibError.INTERNAL_LIBRARY_ERROR}"
                    )
                    listener?.car(this, CAppLibError.INTERNAL_LIBRARY_ERROR)
                }
                return
            }
            uploader = FileUploader(this, actions!!, context)
            uploader?.performFileUpload { state, progress, message ->
                Handler(Looper.getMainLooper()).post {
                    Logger.default?.info(
                        this.javaClass.simpleName,
                        "API: Invoke file upload progress function onUpdate"
                    )
                    callback.onUpdate(state, progress, message)
                }
            }
        } else {
            Logger.default?.warn("Car", "File upload is called, but another upload is still pending.")
            // invoke error on MainThread
            Handler(Looper.getMainLooper()).post {
                Logger.default?.info(
                    this.javaClass.simpleName,
                    "API: Invoke error listener: ${ CAppLibError.BLOCKED_BY_OTHER_OPERATION }"
                )
                callback.onFileUploadError(CAppLibError.BLOCKED_BY_OTHER_OPERATION)
            }
        }
    }
    /**
     * Builds a plain-text send intent, attaches the log file through FileProvider and opens a
     * chooser. Returns true once the chooser has been started. Returns false, after a short toast,
     * when the file is missing or cannot be read.
     */
    fun uploadLogfileByEmail(path: Path, context: Context): Boolean {
        Logger.default?.info("Car", "API: uploadLogfileByEmail()")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@service.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Logfile of vehicle ${ organizationId }/${ vehicleId }")
            putExtra(
                Intent.EXTRA_TEXT,
                "Hello Example Support\n\nThe Library was unable to upload the logfile to CCom and therefore we send it via Email."
            )
        }
        val file = path.toFile()
        if (file.exists() && file.canRead()) {
            // The authority is the app's package name plus .provider. The host app must declare a
            // FileProvider with exactly that authority, or getUriForFile throws.
            val uri  = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            val chooser = Intent.createChooser(intent, "Send email...")
            // Read access is granted to every activity that can handle the chooser, because the
            // app that receives the intent must be able to open the attached URI.
            val resInfoList = context.packageManager.queryIntentActivities(
                chooser, PackageManager.MATCH_DEFAULT_ONLY
            )
            resInfoList.forEach {
                context.grantUriPermission(it.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            context.startActivity(chooser)
            return true
        } else {
            Toast.makeText(context, "File does not exist or couldn't be read.", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    // MARK: - CarSubscriber -

    override fun car(carIdentifier: CarIdentifier, error: CAppLibError) {
        Logger.default?.info(
            "Car",
            "Car $carIdentifier received error: $error"
        )
        if (listener == null) {
            Logger.default?.warn(
                "Car",
                "Unable to invoke error callback, carListener is undefined"
            )
        } else {
            Logger.default?.info(
                "Car",
                "Invoke error callback in carListener"
            )
        }
        listener?.car(this, error)
        loginProcedure?.reportError(error)
        recoverProcedure?.reportError(error)
        logoutProcedure?.reportError(error)
        endReservationProcedure?.reportError(error)
        dashboardResult?.let {
            Logger.default?.info(
                "Car",
                "API: Invoke error callback in dashboard request result"
            )
            it.onFailure(error)
            dashboardResult = null
        }
        gpsResult?.let {
            Logger.default?.info(
                "Car",
                "API: Invoke error callback in gps data request result"
            )
            it.onFailure(error)
            gpsResult = null
        }
        vehicleStateResult?.let {
            Logger.default?.info(
                "Car",
                "API: Invoke error callback in vehicle data request result"
            )
            it.onFailure(error)
            vehicleStateResult = null
        }

    }

    /**
     * Delivers the data to the pending GPS completion once and then clears it. With no pending
     * request, the data is logged and dropped.
     */
    override fun car(carIdentifier: CarIdentifier, gpsData: GPSData) {
        Logger.default?.info("Car", "Car $carIdentifier received gps data")
        if (gpsResult == null) {
            Logger.default?.warn(
                "Car",
                "Unable to invoke gps data request completion, completion block is undefined"
            )
        }
        val result = gpsResult ?: return
        Logger.default?.info("Car", "API: Invoke gps data request completion block")
        result.onCompletion(gpsData)
        gpsResult = null
    }

    /**
     * Same one-shot rule as the GPS callback, applied to the vehicle-state completion.
     */
    override fun car(carIdentifier: CarIdentifier, vehicleState: VehicleState) {
        Logger.default?.info("Car", "Car $carIdentifier received vehicle state data")
        Logger.default?.debug("Car", vehicleState.toString())
        if (vehicleStateResult == null) {
            Logger.default?.warn(
                "Car",
                "Unable to invoke vehicle state request completion, completion block is undefined."
            )
        }
        val result = vehicleStateResult ?: return
        Logger.default?.info("Car", "API: Invoke vehicle state request completion block")
        result.onComplete(vehicleState)
        vehicleStateResult = null
    }

    /**
     * Delivers the PIN once and clears the completion; without a pending request the PIN is
     * dropped.
     */
    override fun car(carIdentifier: CarIdentifier, fuelCardPin: FuelCardPin) {
        Logger.default?.info("Car", "Car $carIdentifier received fuel card pin")
        if (fuelCardPinResult == null) {
            Logger.default?.warn(
                "Car",
                "Unable to invoke pin request completion, completion block is undefined"
            )
        }
        val result = fuelCardPinResult ?: return
        Logger.default?.info("Car", "API: Invoke fuel card pin completion block")
        result.onCompletion(fuelCardPin)
        fuelCardPinResult = null
    }

    /**
     * Passes the fuel-card flag to the listener, then lets a pending login or recover procedure
     * move past its fuel-card step.
     */
    override fun car(carIdentifier: CarIdentifier, hasFuelCards: Boolean) {
        Logger.default?.info(
            "Car",
            "Car $carIdentifier received info, if fuel cards are available: $hasFuelCards"
        )
        if (listener == null) {
            Logger.default?.warn(
                "Car",
                "API: Unable to invoke hasFuelCard callback, carListener is undefined"
            )
        } else {
            Logger.default?.info(
                "Car",
                "API: Invoke hasFuelCard callback in carListener"
            )
        }
        listener?.car(this, hasFuelCards)
        loginProcedure?.fuelCardsRequested()
        recoverProcedure?.fuelCardsRequested()
    }

    /**
     * A dashboard may answer an app request or belong to a running procedure. noActiveOps is true
     * when no logout or end-reservation procedure is running. noApiCompletions is true when no
     * requestDashboard was waiting, checked before that completion is used. Only when both hold
     * does the dashboard drive recovery, the logged-out handling and the listener.
     */
    override fun car(carIdentifier: CarIdentifier, dashboard: Dashboard) {
        Logger.default?.info("Car", "Car $carIdentifier received dashboard: $dashboard")
        val logoutProc = logoutProcedure ?: null
        val endReservationProc = endReservationProcedure ?: null
        val noActiveOps = (logoutProc == null || logoutProc.hasCompleted) &&
                (endReservationProc == null || endReservationProc.hasCompleted)
        val noApiCompletions = dashboardResult == null
        dashboardResult?.let {
            Logger.default?.info(
                "Car",
                "API: Invoke success completion block from dashboard request"
            )
            it.onCompletion(dashboard)
            dashboardResult = null
        }
        // While a recovery is in progress, the dashboard only passes its auth state to the recover
        // procedure and returns, so neither dashboard nor authState is updated.
        if (noActiveOps && noApiCompletions) {
            recoverProcedure?.let {
                if (it.isRecovering) {
                    it.authStateRecovered(dashboard.authState)
                    return
                }
            }
        }
        // From here the dashboard and auth state are stored in every remaining case, including
        // when the dashboard answered an app request.
        this.dashboard = dashboard
        authState = dashboard.authState
        if (noActiveOps && noApiCompletions) {
            // A logged-out dashboard fails any pending login with LOGIN_FAILED, clears the stored
            // dashboard and disconnects while keeping running procedures. Example: a LOGGED_OUT
            // dashboard with no requests pending ends in carDidLogoutAndDisconnect rather than a
            // dashboard callback.
            if (dashboard.authState == Car.AuthState.LOGGED_OUT) {
                loginProcedure?.reportError(CAppLibError.LOGIN_FAILED)
                this.dashboard = null
                internalDisconnect()
                if (listener == null) {
                    Logger.default?.warn(
                        "Car",
                        "API: Unable to invoke logout and disconnect callback, carListener is undefined"
                    )
                } else {
                    Logger.default?.info(
                        "Car",
                        "API: Invoke logout and disconnect callback in carListener"
                    )
                }
                listener?.carDidLogoutAndDisconnect()
            } else {
                if (listener == null) {
                    Logger.default?.warn(
                        "Car",
                        "API: Unable to invoke dashboard callback, carListener is undefined"
                    )
                } else {
                    Logger.default?.info(
                        "Car",
                        "API: Invoke dashboard callback in carListener"
                    )
                }
                listener?.car(this, dashboard)
                // Tells a pending login that a dashboard has arrived while the car is not logged
                // out.
                loginProcedure?.dashboardSubscribed()
            }
        }
        // Also reached after the logged-out branch, so a recover procedure that is not recovering
        // still hears about the dashboard.
        if (noActiveOps && noApiCompletions) {
            recoverProcedure?.dashboardSubscribed()
        }
    }


    /**
     * The completion is called on the main looper, either with the error the procedure reported or
     * with BUSY or BLOCKED_BY_OTHER_OPERATION from the checks in login.
     */
    interface LoginResult {
        fun onCompletion(error: CAppLibError?)
    }

    interface LogoutResult {
        fun onCompletion(error: CAppLibError?)
    }

    interface EndReservationResult {
        fun onCompletion(error: CAppLibError?)
    }

    /**
     * onFailure is called from car(carIdentifier, error) on the calling thread; onCompletion is
     * called from the dashboard callback.
     */
    interface DashboardResult {
        fun onCompletion(dashboard: Dashboard)

        fun onFailure(error: CAppLibError)
    }

    interface FuelCardPinResult {
        fun onCompletion(pin: FuelCardPin)
    }

    interface GPSResult {
        fun onCompletion(gpsData: GPSData)
        fun onFailure(error: CAppLibError)
    }
    /**
     * onFailure also runs directly inside requestVehicleState when the capability is missing.
     */
    interface VehicleStateResult {
        fun onComplete(vehicleState: VehicleState)
        fun onFailure(error: CAppLibError)
    }

    enum class AuthState {
        UNKNOWN,
        LOGGED_IN,
        LOGGED_OUT
    }
    /**
     * Null unless both the organisation id and the vehicle id are known; a new CarIdentifier is
     * built on every read.
     */
    internal val carIdentifier: CarIdentifier?
        get() {
            val org = organizationId ?: return null
            val vehicle = vehicleId ?: return null
            return CarIdentifier(org, vehicle)
        }

    /**
     * Only DISCONNECTING counts as busy; connecting, connected and both disconnected states all
     * allow new operations.
     */
    fun isNotBusy(): Boolean {
        val busy = listOf(ConnectionState.DISCONNECTING)
        return !busy.contains(state)
    }

    /**
     * Returns true at the first field that differs from the advertisement or the name. Kotlin
     * equality is used, so a null stored id differs from any advertised value that is not null.
     */
    fun isDifferent(manufacturerData: ScanDiscoveryManufacturerData, completeName: String): Boolean {
        if (name != completeName) {
            return true
        }
        if (capabilities.version != manufacturerData.version) {
            return true
        }
        if (vehicleId != manufacturerData.vehicleId) {
            return true
        }
        if (serialNo != manufacturerData.serialNumber) {
            return true
        }
        if (organizationId != manufacturerData.organisationId) {
            return true
        }
        if (flags != manufacturerData.flags) {
            return true
        }
        return false
    }

    // Service mode is signalled by organisation id 0 and vehicle id 0
    val isServiceMode: Boolean
        get() = organizationId == 0 && vehicleId == 0


    /**
     * Returns false and changes nothing when isDifferent finds no difference, so callers can skip
     * further work. Otherwise it overwrites every identity field and rebuilds the capabilities
     * from the advertised version.
     */
    internal fun updateManufacturerData(manufacturerData: ScanDiscoveryManufacturerData, completeName: String): Boolean {
        if (!isDifferent(manufacturerData, completeName)) {
            return false
        }
        Logger.default?.debug(
            "Car",
            "Update manufacturer data $manufacturerData."
        )
        capabilities = CarCapabilities(manufacturerData.version)
        vehicleId = manufacturerData.vehicleId
        serialNo = manufacturerData.serialNumber
        organizationId = manufacturerData.organisationId
        flags = manufacturerData.flags
        name = completeName
        return true
    }

    internal fun updateProximity(integer: Int?): Boolean {
        // A null reading leaves the window and proximity unchanged and returns false.
        integer ?: return false

        // The reading is stored before now is taken, so it always falls inside the window and the
        // average never runs over an empty set.
        RSSIs[Date()] = integer
        val now = Date()
        // Keeps readings younger than one second for the average. Example: -80 at now minus 1500
        // ms, -60 at now minus 400 ms and -70 at now give an average of -65 from the last two.
        // toInt truncates toward zero, so -65.5 would become -65.
        val newHashMap = RSSIs.filter {
            val prevSecond = (it.key.time + 1000)
            prevSecond > now.time
        }
        val avg = newHashMap.values.average().toInt()
        val prox = ProximityCalculator.relativeProximity(avg)
        // Readings older than one second are collected first and removed afterwards, because
        // removing from a HashMap while iterating over it throws. In the example, the -80 reading
        // is removed.
        val timedOutHashMap = HashMap<Date, Int>()
        for (element in RSSIs) {
            val prevSecond = (element.key.time + 1000)
            if (prevSecond < now.time) {
                timedOutHashMap[element.key] = element.value
            }
        }
        val oldKeys = timedOutHashMap.entries.map { it.key }
        for (key in oldKeys) {
            RSSIs.remove(key)
        }

        // Returns true only when the proximity value changes, not on every new reading.
        val proxHasChanged = proximity != prox
        proximity = prox
        return proxHasChanged
    }

    override fun equals(other: Any?): Boolean {
        // A Car also equals a BluetoothPeripheral with the same address, so scan results can be
        // matched against cars directly.
        return if (other is Car) {
            this.btAddress == other.btAddress
        } else if (other is BluetoothPeripheral) {
            this.btAddress == other.address
        } else {
            false
        }
    }

    /**
     * Hashing uses the address, as equality does, so equal cars always share a hash code.
     */
    override fun hashCode(): Int {
        return btAddress.hashCode()
    }

    /**
     * A missing name is shown as - and a missing vehicle id as 0.
     */
    override fun toString(): String {
        return "${ name ?: "-" } (vehicleID: ${ vehicleId ?: 0 })"
    }

    /**
     * Orders by organisation id, then vehicle id; compareValuesBy puts null ids before any number.
     */
    override fun compareTo(other: Car): Int {
        return compareValuesBy(this, other, { it.organizationId }, { it.vehicleId })
    }

    /**
     * Joins the two ids without a separator: organisation 12 and vehicle 3 give 123, and a missing
     * id is written as null.
     */
    val carId: String
        get() {
            return "${organizationId}${vehicleId}"
        }

}
