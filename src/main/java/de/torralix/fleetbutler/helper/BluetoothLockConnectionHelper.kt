/*
 * Manages a Bluetooth bike lock connection on top of VehicleConnectionHelper. register only passes
 * an Activity on to super.register once BLE is supported, location permission is granted and
 * location services are on, and it asks for each at most once until the flags are reset. connect
 * sets CONNECTING, registers a Bluetooth state receiver and either turns the adapter on or calls
 * startConnecting; the receiver then reconnects when Bluetooth turns on and disconnects when it
 * turns off. Lock and battery updates are stored and forwarded to listeners, and replayState
 * merges them into mCarState and hands them to a WorkManager job.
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
import de.torralix.fleetbutler.workers.ReplayCarStateWorker
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.EnumLockState
import de.torralix.fleetbutler_sdk.models.EnumReplayReason
import de.torralix.fleetbutler_sdk.models.Location
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Open so that subclasses can put the real lock protocol into startConnecting, openCar and
 * closeCar; the base versions here only log or show a notification.
 */
open class BluetoothLockConnectionHelper/**
     * Create a new BluetoothLockConnectionHelper instance.
     * @param context   context for intializing bluetooth services.
     */
    (context: Context) : VehicleConnectionHelper(context) {
    // Assigned in the init block from the constructor argument, and used to register the Bluetooth
    // receiver and to enqueue work.
    protected val mContext: Context
    // Null on devices without a Bluetooth adapter; connect then returns without changing the
    // status.
    protected val mBluetoothAdapter: BluetoothAdapter?
    private var mAskedForLocationServices = false
    // Unlike the location services flag, disconnect does not clear this one; only a location check
    // with forceShowingNotice true does.
    private var mAskedForPermissions = false
    private var mBluetoothStateBroadcastReceiver: BroadcastReceiver? = null

    // Status
    private var mBikeConnectionStatus = ConnectionStatus.DISCONNECTED
    // Starts as UNKNOWN; replayState copies only LOCKED and UNLOCKED into the car state.
    private var mLockState: BikeLockState? = BikeLockState.UNKNOWN
    // Contexts that are not an Activity are ignored. Each missing requirement ends the call while
    // its request is shown, so the caller must call register again after the user answers. If
    // requestPermissions or requestLocationProvider returns false, registration goes on.
    override fun register(context: Context, listener: VehicleConnectionListener, isEmbeddedListener: Boolean) {
        if (!supportsBLE(context)) {
            log("BLE is not supported!")
            return
        } else if (context is Activity) {
            val currentActivity = context
            if (isLocationPermissionNeeded(currentActivity, false)) {
                log("Location permission is needed.")
                // A second call while the permission is still missing returns without asking again
                // and without registering.
                if (mAskedForPermissions) {
                    return
                }
                mAskedForPermissions = true
                if (requestPermissions(currentActivity)) {
                    log("Asking for location permission")
                    return
                }
            }
            if (isLocationServicesNeeded(currentActivity, false)) {
                log("Enabling location services is needed.")
                if (mAskedForLocationServices) {
                    return
                }
                mAskedForLocationServices = true
                if (requestLocationProvider(currentActivity)) {
                    log("Asking for enabling location services.")
                    return
                }
            }
            // Reached only when nothing is missing, or when a request could not be launched.
            super.register(context, listener, isEmbeddedListener)
        }
    }

    // Idempotent: the receiver is created and registered once, and stays registered until
    // unregisterBroadcastReceiver clears it.
    private fun initializeBluetoothStateReceiver() {
        if (mBluetoothStateBroadcastReceiver != null) {
            return
        }
        mBluetoothStateBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    if (state == BluetoothAdapter.STATE_ON) {
                        log("Bluetooth turned on")
                        // Connecting is posted to the main looper 500 ms later instead of being
                        // called straight from onReceive.
                        Handler(Looper.getMainLooper()).postDelayed({ startConnecting() }, 500)
                    }
                    // TURNING_OFF also disconnects, so the link is torn down before the adapter is
                    // fully off. disconnect also unregisters this receiver, so the STATE_OFF that
                    // follows is not handled.
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                        log("Bluetooth turned off")
                        disconnect()
                    }
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        mContext.registerReceiver(mBluetoothStateBroadcastReceiver, filter)
    }

    private fun unregisterBroadcastReceiver() {
        if (mBluetoothStateBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver)
            mBluetoothStateBroadcastReceiver = null
        }
    }

    // Calls super.connect before checking the guard. Status goes to CONNECTING before Bluetooth is
    // enabled, so repeated calls abort until disconnect resets it.
    override fun connect() {
        super.connect()
        if (mBikeConnectionStatus != ConnectionStatus.DISCONNECTED) {
            log("Aborting the connection due to another connection in progress. current state: $mBikeConnectionStatus")
            return
        }
        val bluetoothAdapter = mBluetoothAdapter ?: return
        setConnected(ConnectionStatus.CONNECTING)
        // Registered before enable() so that the STATE_ON broadcast, which starts the connection,
        // is not missed.
        initializeBluetoothStateReceiver()
        if (!bluetoothAdapter.isEnabled) {
            log("Bluetooth: off")
            log("Turning on bluetooth...")
            // enable() does not connect here; startConnecting runs later from the receiver when
            // STATE_ON arrives.
            bluetoothAdapter.enable()
        } else {
            startConnecting()
        }
    }

    // Base version only shows the connecting notification; subclasses override it to open the
    // actual connection.
    open fun startConnecting() {
        setConnectingNotification()
    }

    // Resets the status so that connect can run again, and removes the Bluetooth receiver.
    override fun disconnect() {
        super.disconnect()
        setConnected(ConnectionStatus.DISCONNECTED)
        unregisterBroadcastReceiver()
        mAskedForLocationServices = false
    }

    // Both startReplayState and endReplayState report CENTRAL_LOCK_CHANGED; only
    // genericReplayState uses GENERIC_UPDATE.
    override fun startReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_CHANGED, replaySecret, location)
    }

    override fun endReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_CHANGED, replaySecret, location)
    }

    override fun genericReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {
        replayState(bookingId, car, EnumReplayReason.GENERIC_UPDATE, replaySecret, location)
    }

    // Schedules nothing when car.id is null; the let then yields null and the message below is
    // logged. Otherwise it packs ids, timestamp, reason, secret and the merged car state into the
    // worker input.
    override fun replayState(bookingId: Int?, car: Car, reason: EnumReplayReason, replaySecret: String?, location: Location?) {
        val operation = car.id?.let {
            val data = Data.Builder()
            data.putInt("ARGUMENT_CAR_ID_INTEGER", it)
            bookingId?.let { bookingId ->
                data.putInt("ARGUMENT_BOOKING_ID_INTEGER", bookingId)
            }
            // Time of scheduling, not of execution, because the job may be delayed or wait for
            // network.
            data.putLong("ARGUMENT_TIMESTAMP", Calendar.getInstance().timeInMillis)
            data.putString("ARGUMENT_REPLAY_REASON_STRING", reason.toString())
            data.putString("ARGUMENT_REPLAY_SECRET", replaySecret)

            // Also add car state
            if (mLockState == BikeLockState.LOCKED) {
                // UNKNOWN or null leave mCarState.centralLock as it was; a null location likewise
                // keeps the stored location.
                mCarState.centralLock = EnumLockState.LOCKED
            } else if (mLockState == BikeLockState.UNLOCKED) {
                mCarState.centralLock = EnumLockState.UNLOCKED
            }
            if (location != null) {
                mCarState.location = location
            }

            // Serialized after the merge, so the worker gets the lock state and location captured
            // at this moment.
            data.putString("ARGUMENT_CAR_STATE_JSON", mCarState.toJSON())

            // WorkManager holds the job until a network connection is available.
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val workerBuilder = OneTimeWorkRequest.Builder(ReplayCarStateWorker::class.java)
            workerBuilder.setInputData(data.build())
            workerBuilder.setConstraints(constraints)

            // Do not start the request instantly if the phone does not have internet available instantly
            if (!ConnectivityHelper.isConnectedToInternet(mContext)) {
                // Extra 2-second start delay only when the phone is offline at scheduling time.
                workerBuilder.setInitialDelay(2, TimeUnit.SECONDS)
            }
            log("\uD83D\uDD01 Replay state scheduled for: $reason")

            WorkManager.getInstance(mContext).enqueue(workerBuilder.build())
        }
        if (operation == null) {
            log("❗ Scheduling replay state canceled: BookingId is null")
        }
    }

    /**
     * Shows or hides the connection notification, always as a bike notification.
     * @param show  true, to show the notification
     */
    override fun setNotification(show: Boolean, vehicleType: EnumVehicleType) {
        // The passed vehicleType is ignored; the bike type is always used.
        super.setNotification(show, EnumVehicleType.BIKE)
    }

    // The local copy is what connect checks to refuse concurrent connection attempts.
    override fun setConnected(connectionStatus: ConnectionStatus) {
        mBikeConnectionStatus = connectionStatus
        super.setConnected(connectionStatus)
    }

    // Null is ignored. The state is stored before listeners run, so getBikeLockState already
    // returns it inside their callbacks. Iterating over a toList copy lets listeners change
    // mListeners during the loop.
    fun updateLockState(lockState: BikeLockState?) {
        if (lockState == null) {
            return
        }
        mLockState = lockState
        for (listener in mListeners.toList()) {
            listener.onUpdateBikeLockState(lockState)
        }
    }

    fun updateLockBatteryState(batteryState: Float?) {
        if (batteryState == null) {
            return
        }

        // toInt truncates, e.g. 87.9 becomes 87, for both the stored value and the listeners. This
        // loop iterates mListeners directly, not a copy.
        mCarState.lockBatteryLevel = batteryState.toInt()
        for (listener in mListeners) {
            listener.onUpdateBikeLockBatteryState(batteryState.toInt())
        }
    }

    override fun getBikeLockState(): BikeLockState? {
        return mLockState
    }

    // Checks only BLE support, not permissions or whether the adapter is enabled.
    override fun isAbleToConnect(context: Context): Boolean {
        return supportsBLE(context)
    }

    // With forceShowingNotice true, both asked flags are cleared, so the next register call
    // prompts again.
    override fun isLocationPermissionNeeded(activity: Activity, forceShowingNotice: Boolean): Boolean {
        if (LocationManagerHelper.isLocationPermissionNeeded(activity)) {
            if (forceShowingNotice) {
                mAskedForPermissions = false
                mAskedForLocationServices = false
            }
            return true
        }
        return false
    }

    // Same flag reset as the permission check, but based on whether a location provider is needed.
    override fun isLocationServicesNeeded(activity: Activity, forceShowingNotice: Boolean): Boolean {
        if (isLocationProviderNeeded(activity)) {
            if (forceShowingNotice) {
                mAskedForPermissions = false
                mAskedForLocationServices = false
            }
            return true
        }
        return false
    }

    // Synchronized on this instance, like closeCar, so that unlock and lock calls on one helper do
    // not overlap.
    @Synchronized
    override fun openCar(context: Context) {
        super.openCar(context)
        log("Unlock Vehicle")
        // To be overwritten by subclasses
    }

    @Synchronized
    override fun closeCar(context: Context, closeFinally: Boolean) {
        super.closeCar(context, closeFinally)
        log("Lock Vehicle")
        // To be overwritten by subclasses
    }

    // Runs after the property initializers above. mBluetoothAdapter comes from the system default
    // adapter, not from the context.
    init {
        mContext = context
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }
}
