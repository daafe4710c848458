/*
 * Connects the app's vehicle-connection framework to the external Landerel BLE SDK, holding at
 * most one Connection that is built from the booking's Landerel credentials. connect() first
 * checks the connection status and the credentials, then makes sure Bluetooth is on; if it is off,
 * it turns Bluetooth on and a broadcast receiver calls startConnecting once the adapter reports
 * STATE_ON. SDK callbacks are posted to the main looper, where they update the connection status,
 * rebuild the inherited mCarState from Landerel Status values, or report BLE action errors.
 * getCarState, openCar and closeCar all go through the same Connection, and replayState queues a
 * WorkManager job that carries a JSON snapshot of mCarState. reloadFromBooking must run when the
 * credentials change, because only it drops the cached Connection.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import de.alrilor.devices.common.BleErrorReason
import de.alrilor.devices.common.ConnectionState
import de.alrilor.devices.external.landerel.Connection
import de.alrilor.devices.external.landerel.ReadStatusListener
import de.alrilor.devices.external.landerel.states.Status
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.workers.ReplayCarStateWorker
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.LanderelData
import de.torralix.fleetbutler_sdk.models.EnumReplayReason
import de.torralix.fleetbutler_sdk.models.Location
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The constructor's landerelData is the first credential set; reloadFromBooking replaces it, and
 * the Connection built in startConnecting keeps whichever values were current when it was created.
 */
open class LanderelConnectionHelper(
    context: Context,
    landerelData: LanderelData
) : VehicleConnectionHelper(context) {

    /**
     * The context for this object.
     */
    protected val mContext = context

    /**
     * Calling the external Landerel SDK to handle the connection.
     */
    private var mConnection: Connection? = null

    /**
     * Connection information that control the behavior of the connection.
     */
    private var mDeviceData = landerelData

    /**
     * Non-null only while registered with mContext; initializeBluetoothStateReceiver and
     * unregisterBroadcastReceiver keep that pairing, so no receiver is registered twice.
     */
    private var mBluetoothStateBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Null on devices without a Bluetooth adapter, in which case connect stops after its checks
     * and the status stays DISCONNECTED.
     */
    private val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Mirrors the last value passed to setConnected; connect proceeds only from DISCONNECTED, so a
     * CONNECTING attempt blocks later calls until the SDK reports DISCONNECTED or disconnect()
     * runs.
     */
    private var mBluetoothConnectionState =
        ConnectionStatus.DISCONNECTED
    /**
     * One-shot guards that let register prompt for permission and location services only once;
     * forceShowingNotice in the is...Needed checks clears both, and disconnect clears only the
     * location-services flag.
     */
    private var mAskedForPermissions = false
    private var mAskedForLocationServices = false

    /**
     * Clearing the field after unregistering makes repeated calls no-ops; Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered.
     */
    private fun unregisterBroadcastReceiver() {
        if (mBluetoothStateBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver)
            mBluetoothStateBroadcastReceiver = null
        }
    }

    /**
     * Both outcomes end with readCarStateListener.onReadCarState(mCarState): success rebuilds the
     * state from Status first, and failure clears the readings first.
     */
    override fun getCarState(readCarStateListener: ReadCarStateListener) {
        mConnection?.requestVehicleState(
            object : ReadStatusListener {
                override fun onReadStatusSuccess(status: Status) {
                    log("Reading Landerel vehicle state successful")
                    updateCarState(status)
                    readCarStateListener.onReadCarState(mCarState)
                }

                override fun onReadStatusFailure(error: String) {
                    requestVehicleStateFailed(readCarStateListener, error)
                }
            }) ?: requestVehicleStateFailed(readCarStateListener, "Connection object is null")
    }

    /**
     * Location, fuel, mileage, ignition and charging are nulled so stale readings are not passed
     * on, yet the listener is still called with the adjusted state.
     */
    private fun requestVehicleStateFailed(readCarStateListener: ReadCarStateListener, error: String) {
        log("Reading Landerel vehicle state failed: $error")
        adjustCarStateAfterFailedReading()
        readCarStateListener.onReadCarState(mCarState)
    }

    /**
     * Bookings without Landerel device data are ignored entirely, so mDeviceData and the existing
     * Connection stay as they are.
     */
    override fun reloadFromBooking(booking: Booking?) {
        if (booking?.deviceData?.landerel != null) {
            super.reloadFromBooking(booking)
            val newData = booking.deviceData!!.landerel!!
            // Any change to the secret, user or reservation makes the cached Connection stale; for
            // example, going from reservation 10 to 11 disconnects it and sets it to null, so the
            // next startConnecting builds a new one.
            if (newData.applicationSecret != mDeviceData.applicationSecret ||
                newData.userId != mDeviceData.userId ||
                newData.reservationId != mDeviceData.reservationId
            ) {
                mConnection?.disconnect()
                mConnection = null
            }
            // Replaced even when the credentials match, so the other Landerel fields still come
            // from the latest booking.
            this.mDeviceData = newData

            log("Landerel data got reloaded from booking ${booking.id}")
            // Only logged; the Play Services version has no effect on the connection.
            ContextDataHelper.getDevicePlayServicesVersion(mContext)
                .run { log("Play Services Version: ${if (this == null) "Not found!" else this.toString()}") }
        }
    }

    /**
     * Can connect depending on the availability of bluetooth
     */
    override fun isAbleToConnect(context: Context): Boolean {
        // Depends only on BLE support; missing credentials are caught later by connect.
        return supportsBLE(context)
    }

    /**
     * Connect to the vehicle if possible
     */
    override fun connect() {
        super.connect()
        // Rejects overlapping attempts; a prior CONNECTING or CONNECTED status must return to
        // DISCONNECTED first.
        if (mBluetoothConnectionState != ConnectionStatus.DISCONNECTED) {
            log("Aborting the connection due to another connection in progress. current state: $mBluetoothConnectionState")
            return
        }
        // These three values are passed to the Connection constructor, so connect refuses to
        // proceed with a blank secret or user or with a null reservation.
        if (mDeviceData.applicationSecret.isNullOrBlank() ||
            mDeviceData.userId.isNullOrBlank() ||
            mDeviceData.reservationId == null
        ) {
            log("Aborting the connection due to not having applicationSecret or userId or reservationId")
            return
        }
        mBluetoothAdapter?.run {
            // Set before Bluetooth may be enabled, so a second connect call while the adapter is
            // still turning on hits the status guard.
            setConnected(ConnectionStatus.CONNECTING)
            initializeBluetoothStateReceiver()

            if (isEnabled) {
                startConnecting()
            } else {
                log("Bluetooth: off")
                log("Turning on bluetooth...")
                // Enabling is asynchronous; the connection continues from the receiver's STATE_ON
                // branch rather than here.
                enable()
            }
        }
    }

    /**
     * Trigger to actually create a connection
     */
    fun startConnecting() {
        setConnectingNotification()
        log("Creating Landerel Connection...")
        // The Connection is built once and reused. It keeps the secret, user and reservation
        // values it was created with. reloadFromBooking resets mConnection when these values
        // change; disconnect does not.
        if (mConnection == null) {
            // The Missing fallbacks are reached only when a field is null; connect rejects that
            // case, but startConnecting is public and can also be reached through the receiver.
            mConnection = object: Connection(
                mDeviceData.applicationSecret ?: "Missing APP_KEY",
                mDeviceData.userId ?: "Missing USER_ID",
                mDeviceData.reservationId?.toString() ?: "Missing RESERVATION_ID"
            ) {
                override fun log(message: String) {
                    this@LanderelConnectionHelper.log(message)
                }

                override fun onConnectionStateChanged(state: ConnectionState) {
                    log("onConnectionStateChanged: " + state.name)
                    // The posted block runs on the main thread whatever thread the SDK calls from,
                    // so status changes are applied on the main thread.
                    Handler(Looper.getMainLooper()).post {
                    // Only CONNECTED and DISCONNECTED change the status; any other SDK state
                    // leaves it unchanged, for example at CONNECTING.
                    when (state) {
                        ConnectionState.CONNECTED -> setConnected(ConnectionStatus.CONNECTED)
                        ConnectionState.DISCONNECTED -> setConnected(ConnectionStatus.DISCONNECTED)
                        else -> { /* no-op */ }
                    }}
                }

                override fun onStatusUpdate(status: Status) {
                    // Each SDK status push replaces the car state the same way a successful
                    // getCarState read does.
                    Handler(Looper.getMainLooper()).post { updateCarState(status) }
                }

                override fun onFailedToLoadReservation() {
                    // A reservation that fails to load is reported as a client authentication
                    // error.
                    Handler(Looper.getMainLooper()).post { onClientAuthenticationError() }
                }

                override fun onBleError(error: BleErrorReason) {
                    Handler(Looper.getMainLooper()).post {
                        when (error) {
                            BleErrorReason.IGNITION_IS_ON -> {
                                onBleActionError(EnumBleActionError.IGNITION_IS_ON)
                            }
                            BleErrorReason.KEYFOB_IS_OUT -> {
                                onBleActionError(EnumBleActionError.KEYFOB_IS_OUT)
                            }
                            BleErrorReason.CARD_1_IS_OUT -> {
                                onBleActionError(EnumBleActionError.CARD_1_IS_OUT)
                            }
                            // Card slots 2 and 3 share one error value, so
                            // getErrorTextFromBleActionError shows slot 2's card name for both.
                            BleErrorReason.CARD_2_IS_OUT,
                            BleErrorReason.CARD_3_IS_OUT -> {
                                onBleActionError(EnumBleActionError.CARD_2_IS_OUT)
                            }
                            BleErrorReason.CHARGE_CABLE_IS_OUT -> {
                                onBleActionError(EnumBleActionError.CHARGE_CABLE_IS_OUT)
                            }
                            BleErrorReason.NO_LOGOUT_KEY_REMOVED_AT_LEAST_ONCE -> {
                                onBleActionError(EnumBleActionError.KEY_REMOVED_ONCE)
                            }
                            BleErrorReason.INTERNAL_ERROR -> {
                                onBleActionError(EnumBleActionError.INTERNAL_ERROR)
                            }
                            else -> { /* no-op */ }
                        }
                    }
                }

            }
        }

        // connect is called every time, also on a reused Connection, for example after a
        // disconnect, which does not clear mConnection.
        mConnection?.connect(mContext)
    }

    private fun updateCarState(status: Status?) {
        // A new CarState starts empty, so any field the Status leaves null keeps the CarState
        // default instead of the previous reading.
        val carState = CarState()
        val lat = status?.lat
        val lng = status?.lng
        // A location is set only when both coordinates are present; a lone lat or lng is dropped.
        if (lat != null && lng != null) {
            log("Location state: Lat:$lat Lng:$lng")
            carState.location = Location()
            carState.location!!.lat = lat
            carState.location!!.lng = lng
        }
        status?.centralLock?.let {
            log("Central-Lock state: " + it.name)
            // The single central-lock reading feeds both centralLock and immobilizer.
            carState.centralLock = LanderelStateConverter.convertLockState(it)
            carState.immobilizer = LanderelStateConverter.convertLockState(it)
        }
        status?.fuelLevel?.let {
            log("Fuel-Level: $it")
            carState.fuel = it.toInt()
        }
        // Relative distance is added to the booking's start mileage, e.g. startMileage 12000 plus
        // drivenDistance 35 gives 12035; without a booking or start mileage this step is skipped.
        status?.drivenDistance
            ?.let { booking?.startMileage?.plus(it) }
            ?.let {
                log("Mileage: $it")
                carState.mileage = it
            }
        // Runs after the relative calculation, so an absolute mileage from the Status overrides it
        // when both exist.
        status?.mileage?.let {
            log("Mileage: $it")
            carState.mileage = it
        }
        status?.ignition?.let {
            log("Ignition state: " + it.name)
            carState.ignition = LanderelStateConverter.convertOnOffState(it)
        }
        status?.charge?.let {
            log("Charging state: " + it.name)
            carState.evCharging = LanderelStateConverter.convertOnOffState(it)
        }

        carState.updatedAt = Calendar.getInstance()

        // Unlike the failure path, this hands over the freshly built object rather than the
        // existing mCarState.
        updateCarState(carState, true)
    }

    /**
     * @see updateCarState
     */
    private fun adjustCarStateAfterFailedReading() {
        // Mutates mCarState in place and deliberately keeps centralLock and immobilizer, which
        // this method does not touch.
        mCarState.location = null
        mCarState.fuel = null
        mCarState.mileage = null
        mCarState.ignition = null
        mCarState.evCharging = null
        mCarState.updatedAt = Calendar.getInstance()

        updateCarState(mCarState, true)
    }

    /**
     * Disconnect from the vehicle and unregister the broadcast receivers
     */
    override fun disconnect() {
        // mConnection is disconnected but kept for reuse; the DISCONNECTED status lets a later
        // connect proceed, and the receiver is removed until connect registers it again.
        super.disconnect()
        mConnection?.disconnect()
        setConnected(ConnectionStatus.DISCONNECTED)
        unregisterBroadcastReceiver()
        // Lets register ask for location services again after a disconnect; the permission prompt
        // flag is not reset here.
        mAskedForLocationServices = false
    }

    /**
     * openCar and closeCar are both synchronized on this instance, so lock and unlock commands run
     * one at a time.
     */
    @Synchronized
    override fun openCar(context: Context) {
        super.openCar(context)
        log("Unlock Vehicle")
        mConnection?.run {
            unlock(context)
        } ?: log("Connection is not initialized yet!")
    }

    @Synchronized
    override fun closeCar(context: Context, closeFinally: Boolean) {
        super.closeCar(context, closeFinally)
        log("Lock Vehicle")
        mConnection?.run {
            lock(context, closeFinally)
        } ?: log("Connection is not initialized yet!")
    }

    /**
     * Keeps mBluetoothConnectionState in step with every status change, since connect's guard
     * reads this field instead of the base class.
     */
    override fun setConnected(connectionStatus: ConnectionStatus) {
        log("Setting connection state to: " + connectionStatus.name)
        mBluetoothConnectionState = connectionStatus
        super.setConnected(connectionStatus)
    }

    /**
     * Start and end replays use the same central-lock-and-immobilizer reason.
     */
    override fun startReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED, replaySecret, location)
    }

    override fun endReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED, replaySecret, location)
    }

    override fun genericReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.GENERIC_UPDATE, replaySecret, location)
    }

    /**
     * A car id is required; without it nothing is scheduled and only the log line runs, while a
     * null bookingId just leaves that key out of the input data.
     */
    protected override fun replayState(bookingId: Int?, car: Car, reason: EnumReplayReason, replaySecret: String?, location: Location?) {
        car.id
            ?.let { carId ->
                Data.Builder()
                    .putInt("ARGUMENT_CAR_ID_INTEGER", carId)
                    .apply { bookingId?.run { putInt("ARGUMENT_BOOKING_ID_INTEGER", this) } }
                    .putLong("ARGUMENT_TIMESTAMP", Calendar.getInstance().timeInMillis)
                    .putString("ARGUMENT_REPLAY_REASON_STRING", reason.toString())
                    .putString("ARGUMENT_REPLAY_SECRET", replaySecret)
                    .putString("ARGUMENT_CAR_STATE_JSON", mCarState.toJSON())
                    .build()
            }
            ?.let { data ->
                OneTimeWorkRequest.Builder(ReplayCarStateWorker::class.java)
                    .setInputData(data)
                    // Causing the worker to run only when connected to the internet
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInitialDelay(2, TimeUnit.SECONDS)
                    .build().run {
                        log("\uD83D\uDD01 Replay state scheduled for: $reason")
                        WorkManager.getInstance(mContext).enqueue(this)
                    }
            }
            ?: log("❗ Scheduling replay state canceled: BookingId is null")
    }

    /**
     * Register this object as vehicle connection helper (and test for location)
     */
    override fun register(context: Context, listener: VehicleConnectionListener, isEmbeddedListener: Boolean) {
        // Without BLE support the helper never registers with the base class.
        if (!supportsBLE(context)) {
            log("BLE is not supported!")
            return
        }
        // Only an Activity can show prompts; for any other context the method returns without
        // calling super.register.
        if (context is Activity) {
            val activity = context
            if (isLocationPermissionNeeded(activity, false)) {
                log("Location permission is needed.")
                // After one prompt, a still-missing permission makes register return without
                // registering, until forceShowingNotice clears the flag.
                if (mAskedForPermissions) {
                    return
                }
                mAskedForPermissions = true
                // If a prompt was shown, registration waits; if requestPermissions returns false,
                // the checks go on to location services.
                if (requestPermissions(activity)) {
                    log("Asking for location permission")
                    return
                }
            }
            if (isLocationServicesNeeded(activity, false)) {
                log("Enabling location services is needed.")
                if (mAskedForLocationServices) {
                    return
                }
                mAskedForLocationServices = true
                if (requestLocationProvider(activity)) {
                    log("Asking for enabling location services.")
                    return
                }
            }

            super.register(context, listener, isEmbeddedListener)
        }
    }

    /**
     * Initialize and register the bluetooth broadcast receiver
     */
    private fun initializeBluetoothStateReceiver() {
        // Makes the method idempotent, so repeated connect calls do not register a second
        // receiver.
        if (mBluetoothStateBroadcastReceiver != null) {
            return
        }
        mBluetoothStateBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    val bluetoothAdapterState =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    if (bluetoothAdapterState == BluetoothAdapter.STATE_ON) {
                        log("Bluetooth turned on")
                        // Bluetooth turning on, whether from connect's enable() or from the user,
                        // starts the connection after a 500 ms delay on the main looper.
                        Handler(Looper.getMainLooper()).postDelayed({ startConnecting() }, 500)
                    }
                    // Turning off or off both trigger disconnect, which also unregisters this
                    // receiver.
                    if (bluetoothAdapterState == BluetoothAdapter.STATE_TURNING_OFF ||
                        bluetoothAdapterState == BluetoothAdapter.STATE_OFF
                    ) {
                        log("Bluetooth turned off")
                        disconnect()
                    }
                }
            }
        }
        val bluetoothIntentFilter = IntentFilter()
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        mContext.registerReceiver(mBluetoothStateBroadcastReceiver, bluetoothIntentFilter)
    }

    override fun isLocationPermissionNeeded(activity: Activity?, forceShowingNotice: Boolean): Boolean {
        return if (LocationManagerHelper.isLocationPermissionNeeded(activity)) {
            // Passing forceShowingNotice resets both one-shot flags, so the next register call
            // prompts again instead of returning.
            if (forceShowingNotice) {
                // Allow to ask for permissions and location service every time
                mAskedForPermissions = false
                mAskedForLocationServices = false
            }

            true
        } else {
            false
        }
    }

    override fun isLocationServicesNeeded(activity: Activity?, forceShowingNotice: Boolean): Boolean {
        return if (isLocationProviderNeeded(activity)) {
            // Same reset as the permission check, so either check can re-enable both prompts.
            if (forceShowingNotice) {
                // Allow to ask for permissions and location service every time
                mAskedForPermissions = false
                mAskedForLocationServices = false
            }

            true
        } else {
            false
        }
    }

    /**
     * A generic replay state is required on every state update
     */
    override fun isGenericReplayStateOnStateUpdateRequired(): Boolean {
        // Every state update also calls for a generic replay.
        return true
    }

    override fun connectedToInternetTimeoutValue(): Int {
        // Both timeouts are 20000 ms, whether or not the device has internet.
        return 20000 // 20 Seconds
    }

    override fun notConnectedToInternetTimeoutValue(): Int {
        return 20000 // 20 Seconds
    }

    /**
     * Client authentication is required for landerel
     */
    override fun isClientAuthenticationRequired(): Boolean {
        return true
    }

    companion object {

        @JvmStatic
        fun getErrorTextFromBleActionError(context: Context, bleActionError: EnumBleActionError, booking: Booking?): String {
            return when (bleActionError) {
                EnumBleActionError.IGNITION_IS_ON -> {
                    context.getString(R.string.return_requirement_ignition_label)
                }

                EnumBleActionError.KEYFOB_IS_OUT -> {
                    context.getString(R.string.return_requirement_keyfob_label)
                }

                EnumBleActionError.CARD_1_IS_OUT -> {
                    // With a slot 1 card on the booking's car, the text names that card; otherwise
                    // the generic fuel card string is used.
                    booking?.car?.rfidSlot1?.let {
                        context.getString(
                            R.string.return_requirement_card_label,
                            PrintHelper.cardName(
                                context,
                                booking.car?.rfidSlot1
                            )
                        )
                    }
                        ?: context.getString(R.string.rfid_slot_kind_fuel_card)
                }

                EnumBleActionError.CARD_2_IS_OUT -> {
                    // Same fallback for slot 2, which also covers slot 3 errors because of the
                    // mapping in onBleError.
                    booking?.car?.rfidSlot2?.let {
                        context.getString(
                        R.string.return_requirement_card_label,
                        PrintHelper.cardName(
                            context,
                            booking.car?.rfidSlot2
                        )
                    )
                    }
                    ?: context.getString(R.string.rfid_slot_kind_fuel_card)
                }

                EnumBleActionError.CHARGE_CABLE_IS_OUT -> {
                    context.getString(R.string.return_requirement_enforce_connected_label)
                }

                EnumBleActionError.KEY_REMOVED_ONCE -> {
                    context.getString(R.string.error_ble_communication_key_removed_once)
                }

                EnumBleActionError.INTERNAL_ERROR -> {
                    context.getString(R.string.common_error_unknown_external_sdk_error)
                }
            }
        }
    }

}
