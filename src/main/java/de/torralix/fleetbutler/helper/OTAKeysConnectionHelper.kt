/*
 * Manages a Bluetooth Low Energy link to a vehicle through the external Connection class, using
 * the key id and SDK device token from the booking's device data. connect() checks its
 * preconditions, then either starts connecting at once or turns Bluetooth on and waits for a state
 * broadcast to start instead. Connection callbacks are posted to the main looper and feed
 * setConnected and updateCarState, which turn device status into a CarState.
 * mBluetoothConnectionState mirrors every setConnected call, so connect() can refuse to start a
 * second attempt. Lock and unlock commands and replay-state work requests are handled separately.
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
import de.alrilor.devices.common.ConnectionState
import de.alrilor.devices.external.ota_keys.Connection
import de.alrilor.devices.external.ota_keys.states.Status
import de.torralix.fleetbutler.workers.ReplayCarStateWorker
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.EnumReplayReason
import de.torralix.fleetbutler_sdk.models.Location
import de.torralix.fleetbutler_sdk.models.OTAKeysCSMData
import java.util.Calendar
import java.util.concurrent.TimeUnit

open class OTAKeysConnectionHelper(context: Context, otaKeysCSMData: OTAKeysCSMData) :
    VehicleConnectionHelper(context) {

    protected val mContext: Context = context
    /**
     * Replaced only by reloadFromBooking, and only when the booking carries this device type's
     * data.
     */
    private var mDeviceData: OTAKeysCSMData = otaKeysCSMData
    /**
     * Null on devices without Bluetooth; connect() checks for this before using it.
     */
    private val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Kept in step with the base class by the setConnected override; connect() proceeds only while
     * this is DISCONNECTED.
     */
    private var mBluetoothConnectionState = ConnectionStatus.DISCONNECTED
    /**
     * Non-null exactly while a receiver is registered on mContext, so registering and
     * unregistering each happen once.
     */
    private var mBluetoothStateBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Replaced by every startConnecting call and used afterwards for disconnect, lock and unlock.
     */
    private var mConnection: Connection? = null

    private fun unregisterBroadcastReceiver() {
        // Copied to a local so the null check and the unregister call see the same reference.
        val receiver = mBluetoothStateBroadcastReceiver
        if (receiver != null) {
            mContext.unregisterReceiver(receiver)
            mBluetoothStateBroadcastReceiver = null
        }
    }

    /**
     * Returns true if either credential is null or blank, for example a present keyId with an
     * empty token. This is the same test connect() uses to abort.
     */
    override fun isRenewAccessTokenNeeded(): Boolean {
        if (mDeviceData.keyId.isNullOrBlank() || mDeviceData.sdkDeviceToken.isNullOrBlank()) {
            log("Renew access token needed.")
            return true
        }
        return false
    }

    override fun isAccessTokenExpired(): Boolean {
        return isRenewAccessTokenNeeded()
    }

    override fun isAbleToConnect(context: Context): Boolean {
        return VehicleConnectionHelper.supportsBLE(context)
    }

    override fun isAutoConnectNeeded(): Boolean {
        return true
    }

    override fun isLocationPermissionNeeded(activity: Activity?, forceShowingNotice: Boolean): Boolean {
        val result = LocationManagerHelper.isLocationPermissionNeeded(activity)
        // With forceShowingNotice set, both asked flags are cleared so the next register call may
        // prompt the user again.
        if (result && forceShowingNotice) {
            mAskedForPermissions = false
            mAskedForLocationServices = false
        }
        return result
    }

    override fun isLocationServicesNeeded(activity: Activity?, forceShowingNotice: Boolean): Boolean {
        val result = VehicleConnectionHelper.isLocationProviderNeeded(activity)
        // Same reset as in isLocationPermissionNeeded, so clearing either condition re-enables
        // both prompts.
        if (result && forceShowingNotice) {
            mAskedForPermissions = false
            mAskedForLocationServices = false
        }
        return result
    }

    override fun reloadFromBooking(booking: Booking?) {
        // Bookings without this device data leave the current data and the base class state
        // untouched.
        booking?.deviceData?.otaKeysCsm?.let { otaKeysCsmData ->
            super.reloadFromBooking(booking)
            mDeviceData = otaKeysCsmData
            log("OTAKeys data got reloaded from booking ${booking!!.id}")
            val playServicesVersion = ContextDataHelper.getDevicePlayServicesVersion(mContext)
            log("Play Services Version: ${playServicesVersion ?: "Not found!"}")
        }
    }

    override fun connect() {
        // The base connect runs even when one of the checks below aborts the attempt.
        super.connect()

        // Abort connect if another connection is in progress
        if (mBluetoothConnectionState != ConnectionStatus.DISCONNECTED) {
            log("Aborting the connection due to another connection in progress. current state: ${mBluetoothConnectionState}")
            return
        }

        // Abort connect if keyId or sdkDeviceToken is missing
        if (mDeviceData.keyId.isNullOrBlank() || mDeviceData.sdkDeviceToken.isNullOrBlank()) {
            log("Aborting the connection due to not having keyId or sdkDeviceToken")
            return
        }

        // Abort connect if this device has no BLE
        if (mBluetoothAdapter == null) {
            return
        }

        // Marking CONNECTING before the async work makes a second connect() call return at the
        // state check above.
        setConnected(ConnectionStatus.CONNECTING)

        // Turn on Bluetooth if needed; the state receiver starts connecting once it is on
        initializeBluetoothStateReceiver()
        // The receiver is registered before enable() is called, so the STATE_ON broadcast is not
        // missed.
        if (mBluetoothAdapter.isEnabled) {
            startConnecting()
        } else {
            log("Bluetooth: off")
            log("Turning on bluetooth...")
            mBluetoothAdapter.enable()
        }
    }

    /**
     * Callbacks from the connection may arrive off the main thread, so each one posts its work to
     * the main looper before touching helper state.
     */
    open fun startConnecting() {
        setConnectingNotification()

        mConnection = object: Connection(mDeviceData.keyId ?: "NO-KEY", mDeviceData.sdkDeviceToken ?: "NO-DEVICE-TOKEN") {
            override fun log(message: String) {
                this@OTAKeysConnectionHelper.log(message)
            }

            override fun onConnectionStateChanged(state: ConnectionState) {
                log("Connection state: ${state.name}")
                Handler(Looper.getMainLooper()).post {
                    // Other ConnectionState values only log and leave the helper's status
                    // unchanged.
                    if (state == ConnectionState.CONNECTED) {
                        setConnected(ConnectionStatus.CONNECTED)
                    } else if (state == ConnectionState.DISCONNECTED) {
                        setConnected(ConnectionStatus.DISCONNECTED)
                    }
                }
            }

            override fun onStatusUpdate(status: Status) {
                Handler(Looper.getMainLooper()).post {
                    log("Central-Lock state: ${status.centralLock.name}")
                    updateCarState(status)
                }
            }
        }
        // initialize runs before connect on the same new instance.
        mConnection!!.initialize(mContext)
        mConnection?.connect(mContext)
    }

    /**
     * With a null status, the new state only has an empty Location and a fresh updatedAt, and it
     * is still pushed to the base class.
     */
    internal fun updateCarState(status: Status?) {
        val newState = CarState()
        // Created up front so the lat and lng assignments below always find a location to write
        // into.
        newState.location = Location()

        // Ignition / Charging
        if (status != null) {
            newState.ignition = OTAKeysStateConverter.convertOnOffState(status.ignition)
            newState.centralLock = OTAKeysStateConverter.convertLockState(status.centralLock)
            newState.immobilizer = OTAKeysStateConverter.convertLockState(status.centralLock)
            newState.evCharging = OTAKeysStateConverter.convertOnOffState(status.charge)
        }

        // Fuel
        status?.fuelLevel?.let {
            // If fuelLevel is a floating value, toInt truncates it, so 42.7 becomes 42.
            newState.fuel = it.toInt()
        }

        // Mileage
        status?.mileage?.let {
            newState.mileage = it
        }

        // Location
        status?.lat?.let { newState.location?.lat = it }
        // Each coordinate is copied only when present, so a status with lat but no lng leaves lng
        // at the Location default.
        status?.lng?.let { newState.location?.lng = it }

        // Updated at
        newState.updatedAt = Calendar.getInstance()

        // The rebuilt state goes to the base class overload, with true as its second argument.
        updateCarState(newState, true)
    }

    override fun disconnect() {
        // Teardown order: base class first, then the link, then local status, and finally the
        // Bluetooth receiver, so Bluetooth toggles no longer reconnect.
        super.disconnect()
        mConnection?.disconnect(mContext)
        setConnected(ConnectionStatus.DISCONNECTED)
        unregisterBroadcastReceiver()
        // Only the location services flag is cleared here. The permission flag stays set until a
        // forced check resets it.
        mAskedForLocationServices = false
    }

    /**
     * Synchronized on this helper, so an unlock and a lock cannot interleave. With no connection
     * only the base class call runs.
     */
    @Synchronized
    override fun openCar(context: Context) {
        super.openCar(context)
        log("Unlock Vehicle")
        mConnection?.unlock(context)
    }

    @Synchronized
    override fun closeCar(context: Context, closeFinally: Boolean) {
        super.closeCar(context, closeFinally)
        log("Lock Vehicle")
        mConnection?.lock(context)
    }

    override fun setConnected(connectionStatus: ConnectionStatus) {
        // The local mirror is updated before the base class notifies anyone, so listeners calling
        // connect() see the new state.
        mBluetoothConnectionState = connectionStatus
        super.setConnected(connectionStatus)
    }

    override fun startReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        // Start and end of a replay both report a central lock and immobilizer change.
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED, replaySecret, location)
    }

    override fun endReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED, replaySecret, location)
    }

    override fun genericReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.GENERIC_UPDATE, replaySecret, location)
    }

    override fun replayState(bookingId: Int?, car: Car, reason: EnumReplayReason, replaySecret: String?, location: Location?) {
        // Nothing is scheduled when the car has no id. The booking id is optional and simply left
        // out of the input data.
        car.id?.let { carId ->
            val inputData = Data.Builder()
            inputData.putInt("ARGUMENT_CAR_ID_INTEGER", carId)
            bookingId?.let{ inputData.putInt("ARGUMENT_BOOKING_ID_INTEGER", it) }
            // The timestamp records when scheduling happened, not when the worker runs after its
            // delay and network wait.
            inputData.putLong("ARGUMENT_TIMESTAMP", Calendar.getInstance().timeInMillis)
            inputData.putString("ARGUMENT_REPLAY_REASON_STRING", reason.toString())
            inputData.putString("ARGUMENT_REPLAY_SECRET", replaySecret)
            // The state is serialized now, so later updates to mCarState do not reach this
            // request.
            inputData.putString("ARGUMENT_CAR_STATE_JSON", mCarState.toJSON())
            val finalWorkRequest = OneTimeWorkRequest.Builder(ReplayCarStateWorker::class.java)
                .setInputData(inputData.build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build()
            log("🔁 Replay state scheduled for: ${reason}")
            WorkManager.getInstance(mContext).enqueue(finalWorkRequest)
        } ?: run {
            log("❗ Scheduling replay state canceled: BookingId is null")
        }
    }

    /**
     * Returns without registering while a prompt is pending or the user has already been asked
     * once. Non-Activity contexts never reach the base registration.
     */
    override fun register(context: Context, listener: VehicleConnectionListener, isEmbeddedListener: Boolean) {
        // Check if the BLE feature is available
        if (!VehicleConnectionHelper.supportsBLE(context)) {
            log("BLE is not supported!")
            return
        }

        if (context is Activity) {
            if (isLocationPermissionNeeded(context, false)) {
                log("Location permission is needed.")
                if (mAskedForPermissions) {
                    return
                }
                mAskedForPermissions = true
                // If the request call returns false, no prompt is shown and the flow continues to
                // the location services check.
                if (VehicleConnectionHelper.requestPermissions(context)) {
                    log("Asking for location permission")
                    return
                }
            }

            // Issue the user to turn on location services
            if (isLocationServicesNeeded(context, false)) {
                log("Enabling location services is needed.")
                if (mAskedForLocationServices) {
                    return
                }
                mAskedForLocationServices = true
                // Same pattern as permissions: a false result falls through to super.register.
                if (VehicleConnectionHelper.requestLocationProvider(context)) {
                    log("Asking for enabling location services.")
                    return
                }
            }

            super.register(context, listener, isEmbeddedListener)
        }
    }

    private var mAskedForPermissions = false
    private var mAskedForLocationServices = false

    private fun initializeBluetoothStateReceiver() {
        if (mBluetoothStateBroadcastReceiver != null) {
            // The check makes repeated connect() calls register only one receiver.
            return;
        }

        mBluetoothStateBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                    // ERROR is the fallback when the extra is missing, so such an intent matches
                    // none of the branches below.
                    val bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )
                    if (bluetoothState == BluetoothAdapter.STATE_ON) {
                        log("Bluetooth turned on")
                        // The 500 ms delay gives the adapter time after STATE_ON before a new
                        // Connection is created. Because the receiver stays registered, any later
                        // off-then-on cycle starts connecting again.
                        Handler(Looper.getMainLooper()).postDelayed({
                            startConnecting()
                        }, 500)

                    }

                    if (bluetoothState == BluetoothAdapter.STATE_OFF || bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
                        log("Bluetooth turned off")
                        // disconnect() unregisters this same receiver from inside its own
                        // onReceive, so reconnecting after this needs a new connect() call.
                        this@OTAKeysConnectionHelper.disconnect()
                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        mContext.registerReceiver(mBluetoothStateBroadcastReceiver, intentFilter)
    }
}
