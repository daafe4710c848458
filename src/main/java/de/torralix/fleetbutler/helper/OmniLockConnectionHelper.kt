/*
 * Connects to a Bluetooth LE bike lock whose MAC address comes from OmniBikeData. startConnecting
 * starts a low-latency scan; the first result with that address stops the scan and, 500 ms later
 * on the main thread, opens a GATT connection that uses mGattCallback. That callback reposts lock,
 * connection and battery events to the main looper and hands them to the base class's
 * updateLockState, setConnected and updateLockBatteryState. An unlock command is sent only when
 * the lock is not already unlocked. No lock command is ever sent, because the lock closes by hand,
 * so closeCar only reports the current state. disconnect stops the scan, drops any pending connect
 * and then disconnects GATT.
 */
package de.torralix.fleetbutler.helper

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import de.alrilor.devices.ble.omni.GattCallback
import de.alrilor.devices.common.ConnectionState
import de.torralix.fleetbutler_sdk.models.OmniBikeData

class OmniLockConnectionHelper(context: Context, deviceData: OmniBikeData) :
    BluetoothLockConnectionHelper(context) {
    private val mDeviceData: OmniBikeData = deviceData
    /**
     * Holds the delayed connect posted by the scan callback, so disconnect can cancel it.
     */
    private val mConnectHandler = Handler(Looper.getMainLooper())

    override fun startConnecting() {
        super.startConnecting()
        scanForDevice()
    }

    override fun disconnect() {
        super.disconnect()
        stopScan()
        // Without this, a device found just before disconnect would still be connected once the
        // 500 ms delay ran out.
        mConnectHandler.removeCallbacksAndMessages(null)
        mGattCallback.disconnect()
    }

    override fun openCar(context: Context) {
        super.openCar(context)
        // When already unlocked, the state is only reported again and no command goes to the lock.
        if(bikeLockState == VehicleConnectionHelper.BikeLockState.UNLOCKED) {
            updateLockState(VehicleConnectionHelper.BikeLockState.UNLOCKED)
        } else {
            mGattCallback.unlock(0)
        }
    }

    override fun closeCar(context: Context, closeFinally: Boolean) {
        super.closeCar(context, closeFinally)
        // Nothing is sent to the lock. LOCKED is reported again, UNLOCKED becomes a canceled close
        // because the lock is closed by hand only, and any other state reports nothing.
        if (bikeLockState == VehicleConnectionHelper.BikeLockState.LOCKED) {
            updateLockState(VehicleConnectionHelper.BikeLockState.LOCKED)
        } else if (bikeLockState == VehicleConnectionHelper.BikeLockState.UNLOCKED) {
            updateLockState(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_LOCKABLE_BY_HAND_ONLY)
        }
    }

    override fun isOnlyManualLockable(): Boolean {
        return true
    }

    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // The exact address string is compared with mDeviceData.macAddress; results from other
            // devices are ignored and the scan keeps running.
            if(result?.device != null && result.device.address == mDeviceData.macAddress){
                log("Device found")
                stopScan()
                mConnectHandler.postDelayed({
                    // The overload that takes TRANSPORT_LE exists from API 23 (M) on; older
                    // versions use the three-argument connectGatt.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result.device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
                    } else {
                        result.device.connectGatt(mContext, false, mGattCallback)
                    }
                }, 500)
            }
        }
    }

    private fun scanForDevice() {
        log("Start scanning...")

        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // A null filter list sends every advertisement to mScanCallback. If the adapter or its
        // scanner is null, no scan starts and nothing reports it.
        mBluetoothAdapter?.bluetoothLeScanner?.startScan(null, scanSettings, mScanCallback)
    }

    private fun stopScan() {
        mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mScanCallback)
    }

    private val mGattCallback: GattCallback = object : GattCallback(deviceData.secret ?: "") {
        override fun log(message: String) {
            this@OmniLockConnectionHelper.log(message)
        }

        override fun onLockUpdate(unlocked: Boolean) {
            // Each event is reposted to the main looper, so the base-class state updates run on
            // the main thread.
            Handler(Looper.getMainLooper()).post {
                if(unlocked) {
                    updateLockState(VehicleConnectionHelper.BikeLockState.UNLOCKED)
                } else{
                    updateLockState(VehicleConnectionHelper.BikeLockState.LOCKED)
                }
            }
        }

        override fun onConnectionStateChanged(state: ConnectionState) {
            Handler(Looper.getMainLooper()).post {
                if(state == ConnectionState.CONNECTED) {
                    setConnected(VehicleConnectionHelper.ConnectionStatus.CONNECTED)
                } else if(state == ConnectionState.DISCONNECTED) {
                    setConnected(VehicleConnectionHelper.ConnectionStatus.DISCONNECTED)
                }
            }
        }

        override fun onBatteryVoltageUpdate(batteryVoltage: Float) {
            Handler(Looper.getMainLooper()).post {
                updateLockBatteryState(batteryVoltage)
            }
        }
    }

}
