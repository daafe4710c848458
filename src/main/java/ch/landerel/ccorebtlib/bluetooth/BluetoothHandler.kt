/*
 * Wraps one blessed BluetoothCentralManager per application context and forwards its events.
 * Adapter state changes go to listeners registered by their receiver key. Discoveries, scan
 * failures and lost or failed connections go to three single-slot receivers that the scanner and
 * the session handler fill in. Scanning, peripheral lookup and connecting pass straight to the
 * central, and each scan start or stop also pushes the resulting state to the listeners. Callbacks
 * arrive through a Handler on the main looper.
 */
package ch.landerel.ccorebtlib.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper

import ch.landerel.ccorebtlib.utils.Logger

import com.welie.blessed.BluetoothCentralManager
import com.welie.blessed.BluetoothCentralManagerCallback
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback

import java.util.UUID

/**
 * The library's one BLE central: the scanner and the session handler share it, and every event
 * reaches them on the main thread. Listeners hear the adapter state.
 */
class BluetoothHandler private constructor(private val context: Context) {
    enum class State {
        ACTIVE, INACTIVE, SCANNING, UNKNOWN
    }

    private val logger = Logger.getInstance(context)
    private val listeners = mutableMapOf<Int, BluetoothHandlerListener>()
    /**
     * These are single slots: whoever sets one last replaces the earlier receiver, and an event is
     * dropped while its slot is null.
     */
    internal var discoveryReceiver: ((BluetoothPeripheral, ScanResult) -> Unit)? = null
    internal var scanFailureReceiver: (() -> Unit)? = null
    internal var disconnectionReceiver: ((BluetoothPeripheral) -> Unit)? = null

    private val central = BluetoothCentralManager(context, object : BluetoothCentralManagerCallback() {
        override fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {
            discoveryReceiver?.invoke(peripheral, scanResult)
        }

        override fun onScanFailed(errorCode: Int) {
            logger.error("BluetoothHandler", "Scan failed with code $errorCode.")
            scanFailureReceiver?.invoke()
        }

        override fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: Int) {
            disconnectionReceiver?.invoke(peripheral)
        }

        // A failed connection is reported the same way as a disconnect, so the session handler
        // closes the session in either case.
        override fun onConnectionFailed(peripheral: BluetoothPeripheral, status: Int) {
            disconnectionReceiver?.invoke(peripheral)
        }

        override fun onBluetoothAdapterStateChanged(state: Int) {
            notifyState(
                when (state) {
                    BluetoothAdapter.STATE_ON -> State.ACTIVE
                    // STATE_TURNING_ON and any other value map to UNKNOWN.
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> State.INACTIVE
                    else -> State.UNKNOWN
                }
            )
        }
    }, Handler(Looper.getMainLooper()))

    /**
     * Read live from the central on each access; a disabled adapter reports INACTIVE before the
     * scanning flag is even checked.
     */
    val state: State
        get() = when {
            !central.isBluetoothEnabled -> State.INACTIVE
            central.isScanning -> State.SCANNING
            else -> State.ACTIVE
        }

    /**
     * The new listener hears the current state at once.
     */
    fun register(listener: BluetoothHandlerListener) {
        listeners[listener.bluetoothHandlerReceiverKey] = listener
        listener.bluetoothDidUpdateState(state)
    }

    /**
     * The listener hears no more states, unless another one has taken its key since.
     */
    fun unregister(listener: BluetoothHandlerListener) {
        // The two-argument remove deletes the entry only while the key still maps to this very
        // listener.
        listeners.remove(listener.bluetoothHandlerReceiverKey, listener)
    }

    internal fun startScan(service: UUID) {
        central.scanForPeripheralsWithServices(arrayOf(service))
        // The state is read after the request, so listeners see SCANNING only if the central
        // reports the scan as running.
        notifyState(state)
    }

    internal fun stopScan() {
        central.stopScan()
        notifyState(state)
    }

    internal fun peripheral(address: String): BluetoothPeripheral = central.getPeripheral(address)

    internal fun connect(peripheral: BluetoothPeripheral, callback: BluetoothPeripheralCallback) =
        central.connectPeripheral(peripheral, callback)

    internal fun cancelConnection(peripheral: BluetoothPeripheral) = central.cancelConnection(peripheral)

    private fun notifyState(state: State) {
        // Iterates over a copy, so a listener may register or unregister from inside its callback.
        listeners.values.toList().forEach { it.bluetoothDidUpdateState(state) }
    }

    companion object {
        private var instance: BluetoothHandler? = null

        /**
         * One handler per application.
         */
        @Synchronized
        fun getInstance(context: Context): BluetoothHandler {
            val app = context.applicationContext ?: context
            // Example: calling first with an activity and then with a service of the same app
            // returns the same instance, because both resolve to the same application context;
            // another application context replaces the stored instance.
            return instance?.takeIf { it.context === app } ?: BluetoothHandler(app).also { instance = it }
        }
    }
}
