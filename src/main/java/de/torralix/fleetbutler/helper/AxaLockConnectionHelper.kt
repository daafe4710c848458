/*
 * Finds and drives one Bluetooth LE bike lock. startConnecting begins a low-latency scan. Each
 * scan result's first manufacturer-specific data entry is hex-encoded and compared with
 * mDeviceData.moduleId. On a match the scan stops and, 500 ms later on the main thread, a GATT
 * connection is opened with mGattCallback, which is built from the device secret. Connection and
 * lock-status events from that callback are reposted to the main looper and mapped onto
 * setConnected and updateLockState. Unlock and lockable commands go through the same callback, and
 * disconnect undoes the scan, the pending connect and the GATT link.
 */
package de.torralix.fleetbutler.helper

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.SparseArray

import de.alrilor.devices.ble.axa.GattCallback
import de.alrilor.devices.common.ConnectionState
import de.torralix.fleetbutler_sdk.models.AxaLockData

class AxaLockConnectionHelper(context: Context, deviceData: AxaLockData) : BluetoothLockConnectionHelper(context) {
    private val mDeviceData: AxaLockData
    private val mScanCallback: ScanCallback
    private val mGattCallback: GattCallback
    /**
     * Main-thread handler that carries the delayed connectGatt call posted from onScanResult.
     */
    private val mConnectHandler = Handler(Looper.getMainLooper())

    @Override
    override fun startConnecting() {
        super.startConnecting()
        scanForDevice()
    }

    @Override
    override fun disconnect() {
        super.disconnect()
        stopScan()
        // A null token removes every pending runnable, so a connect posted by a match just before
        // disconnect never runs.
        mConnectHandler.removeCallbacksAndMessages(null)
        mGattCallback.disconnect()
    }

    override fun isOnlyManualLockable(): Boolean {
        return true
    }

    override fun isSupportingLockableState(): Boolean {
        return true
    }

    override fun openCar(context: Context) {
        super.openCar(context)
        mGattCallback.unlock()
    }

    override fun closeCar(context: Context, closeFinally: Boolean) {
        super.closeCar(context, closeFinally)
        // No command is sent to the lock here; LOCKED is only re-reported when it is already the
        // current state.
        if (bikeLockState == VehicleConnectionHelper.BikeLockState.LOCKED) updateLockState(VehicleConnectionHelper.BikeLockState.LOCKED)
    }

    override fun enableLockableMode(context: Context) {
        super.enableLockableMode(context)
        mGattCallback.lockable()
    }

    private fun scanForDevice() {
        log("Start scanning...")
        val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
        val adapter = mBluetoothAdapter
        // If the adapter or scanner is null, no scan starts and no result ever arrives. The null
        // filter list reports every advertisement, so matching happens in onScanResult.
        val scanner: BluetoothLeScanner? = adapter?.getBluetoothLeScanner()
        scanner?.startScan(null, settings, mScanCallback)
    }

    /**
     * Builds the module id as a hex string from the first manufacturer specific data entry
     */
    private fun getModuleIdFromManufacturerData(dataArray: SparseArray<ByteArray?>?): String? {
        if (dataArray == null || dataArray.size() == 0) {
            return null
        }
        // Only the entry at index 0 is read, which is the smallest manufacturer key in the
        // SparseArray. Example: bytes 0x0A and 0xFF give "0AFF", because %02X prints a negative
        // byte as its unsigned two-digit value.
        val data = dataArray.valueAt(0) ?: return null
        val builder = StringBuilder()
        for (datum in data) {
            builder.append(String.format("%02X", datum))
        }
        return builder.toString()
    }

    private fun stopScan() {
        mBluetoothAdapter?.getBluetoothLeScanner()?.stopScan(mScanCallback)
    }

    init {
        mDeviceData = deviceData
        mScanCallback = object : ScanCallback() {
            @Override
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                if (result == null) {
                    return
                }
                val scanRecord = result.scanRecord ?: return
                val manufacturerData: SparseArray<ByteArray?> = scanRecord.getManufacturerSpecificData() ?: return
                val moduleId = getModuleIdFromManufacturerData(manufacturerData) ?: return
                // The comparison ignores case, so "0aff" matches a stored "0AFF".
                if (moduleId.equals(mDeviceData.moduleId, ignoreCase = true)) {
                    // Scanning stops before the connect is posted, so later advertisements from
                    // the same lock cannot queue extra connects.
                    stopScan()
                    log("Device found")
                    mConnectHandler.postDelayed({
                        // On API 23 and higher the LE transport is requested explicitly; older
                        // versions fall back to the overload without a transport argument. In both
                        // cases autoConnect is false.
                        if (Build.VERSION.SDK_INT >= 23) {
                            result.getDevice().connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
                        } else {
                            result.getDevice().connectGatt(mContext, false, mGattCallback)
                        }
                    }, 500)
                }
            }
        }
        mGattCallback = object : GattCallback(mDeviceData.secret ?: "") {
            @Override
            override fun log(message: String) {
                this@AxaLockConnectionHelper.log(message)
            }

            @Override
            protected override fun onConnectionStateChanged(state: ConnectionState) {
                // setConnected runs on the main looper, the same thread as the delayed connect.
                // States other than CONNECTED and DISCONNECTED are ignored.
                Handler(Looper.getMainLooper()).post {
                    when (state) {
                        ConnectionState.DISCONNECTED -> {
                            setConnected(VehicleConnectionHelper.ConnectionStatus.DISCONNECTED)
                        }
                        ConnectionState.CONNECTED -> {
                            setConnected(VehicleConnectionHelper.ConnectionStatus.CONNECTED)
                        }
                        else -> {}
                    }
                }
            }

            @Override
            protected override fun onStatusUpdate(status: GattCallback.LockStatus) {
                Handler(Looper.getMainLooper()).post {
                    // Lock statuses other than LOCKED, UNLOCKED and LOCKABLE leave the lock state
                    // unchanged.
                    when (status) {
                        GattCallback.LockStatus.LOCKED -> {
                            updateLockState(VehicleConnectionHelper.BikeLockState.LOCKED)
                        }
                        GattCallback.LockStatus.UNLOCKED -> {
                            updateLockState(VehicleConnectionHelper.BikeLockState.UNLOCKED)
                        }
                        GattCallback.LockStatus.LOCKABLE -> {
                            updateLockState(VehicleConnectionHelper.BikeLockState.LOCKABLE)
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
