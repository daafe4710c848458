package de.torralix.fleetbutler.helper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import de.alrilor.devices.ble.i_lockit_common.ILockitGattCallback
import de.alrilor.devices.ble.i_lockit_common.LockState
import de.alrilor.devices.common.ConnectionState

/**
 * Finds the lock by scanning BLE for a device name equal to deviceIdentifier and connects to it
 * over GATT. Lock events are then mapped onto the base lock and connection states.
 */
open class ILockItConnectionHelper(context: Context, deviceIdentifier: String?) : BluetoothLockConnectionHelper(context) {
    /**
     * i-Lockit specific ILockitGattCallback
     */
    protected open var mGattCallback: ILockitGattCallback? = null
    private val mConnectHandler = Handler(Looper.getMainLooper())

    /**
     * i-Lockit specific scan callback to filter for devices to connect:
     * the device name has to equal the device identifier, case insensitive
     */
    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            if (result != null) {
                val device = result.device
                if (device != null && device.name.equals(deviceIdentifier, ignoreCase = true)) {
                    log("Device found")
                    // The scan stops at the first match so further results do not start more
                    // connections.
                    stopScan()
                    //start connection after 0,5 seconds
                    mConnectHandler.postDelayed({
                        // The TRANSPORT_LE overload exists only from API 23. Older versions let
                        // the system pick the transport. With autoConnect false, one direct
                        // attempt is made.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
                        } else {
                            device.connectGatt(mContext, false, mGattCallback)
                        }
                    }, 500)
                }
            }
        }
    }

    /**
     * Override parent method to start scanning in addition to setting member state to "connecting"
     */
    override fun startConnecting() {
        // The base class marks the state as connecting before the scan starts.
        super.startConnecting()
        scanForDevice()
    }


    override fun disconnect() {
        super.disconnect()
        // Scanning stops before the lock link is closed; a null callback skips the GATT
        // disconnect.
        stopScan()
        mConnectHandler.removeCallbacksAndMessages(null)
        if (mGattCallback != null) {
            mGattCallback!!.disconnect()
        }
    }

    /**
     * Open the i-Lockit of the bike
     * @param context The context of the calling context
     */
    override fun openCar(context: Context) {
        super.openCar(context)

        // When the lock is already open, the state is reported again without sending a command, so
        // listeners still get a result.
        if (bikeLockState == VehicleConnectionHelper.BikeLockState.UNLOCKED) {
            updateLockState(VehicleConnectionHelper.BikeLockState.UNLOCKED)
        } else {
            mGattCallback?.unlock()
        }
    }

    override fun closeCar(context: Context, closeFinally: Boolean) {
        super.closeCar(context, closeFinally)
        // When the lock is already closed, the state is reported again without sending a command.
        if (bikeLockState == VehicleConnectionHelper.BikeLockState.LOCKED) {
            updateLockState(VehicleConnectionHelper.BikeLockState.LOCKED)
        } else {
            mGattCallback?.lock()
        }
    }

    /**
     * Search for the i-Lockit devices. They will be connected in onScanResult()
     */
    @SuppressLint("NewApi")
    private fun scanForDevice() {
        log("Start scanning...")
        val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

        // With no scan filters every device is reported, and matching happens in onScanResult.
        mBluetoothAdapter?.bluetoothLeScanner?.startScan(null, scanSettings, mScanCallback)
    }

    internal fun stopScan() {
        mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mScanCallback)
    }


    ////////Callback for the i-Lockit bluetooth lock

    /**
     * When the i-Lockit's connection state updates it calls this method to update the connection state of VehicleConnectionHelper
     *
     * @param state New connection state
     */
    protected fun onConnectionStateChanged(state: ConnectionState) {
        // Posted to the main thread. States other than these three are ignored.
        Handler(Looper.getMainLooper()).post {
            when (state) {
                ConnectionState.CONNECTED -> setConnected(VehicleConnectionHelper.ConnectionStatus.CONNECTED)
                ConnectionState.DISCONNECTED -> setConnected(VehicleConnectionHelper.ConnectionStatus.DISCONNECTED)
                ConnectionState.CONNECTING -> setConnected(VehicleConnectionHelper.ConnectionStatus.CONNECTING)
                else -> {
                }
            }
        }
    }

    /**
     * When the i-Lockit's lock state updates it calls this method to update the lock state of VehicleConnectionHelper
     *
     * @param lockState New lock state
     */
    protected fun onLockUpdate(lockState: LockState) {
        // Posted to the main thread. Lock states without a counterpart here are ignored.
        Handler(Looper.getMainLooper()).post {

            when (lockState) {
                LockState.LOCKED -> updateLockState(VehicleConnectionHelper.BikeLockState.LOCKED)
                LockState.UNLOCKED -> updateLockState(VehicleConnectionHelper.BikeLockState.UNLOCKED)
                LockState.CANCELED_CLOSE_DUE_TO_MOVEMENT -> updateLockState(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_MOVEMENT)
                LockState.CANCELED_OPEN_DUE_TO_BLOCKED_BOLT -> updateLockState(VehicleConnectionHelper.BikeLockState.CANCELED_OPEN_DUE_TO_BLOCKED_BOLT)
                LockState.CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT -> updateLockState(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT)
                else -> {}
            }
        }
    }

    /**
     * i-Lockit's custom battery characteristic has been updated
     *
     * @param batteryLevel the battery level
     */
    protected fun onBatteryLevelUpdate(batteryLevel: Int) {
        // The raw level is passed on unscaled, and on the caller's thread.
        updateLockBatteryState(batteryLevel.toFloat())
    }
}
