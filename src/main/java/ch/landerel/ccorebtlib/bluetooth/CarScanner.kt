package ch.landerel.ccorebtlib.bluetooth

import android.os.Handler
import android.os.Looper

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.gateway.CarResolver
import ch.landerel.ccorebtlib.utils.Logger

import com.welie.blessed.BluetoothPeripheral

import android.bluetooth.le.ScanResult

import java.util.Date
import java.util.UUID

/**
 * Keeps track of the cars seen nearby. Each car stays the same Car object for as long as the
 * library runs, so procedures and listeners set on it survive later scans.
 */
class CarScanner(private val bluetoothHandler: BluetoothHandler) : CarResolver {
    var captureProximity = false
    var isScanning = false
        private set
    var isScanningContinuously = false
        private set
    private val cars = mutableListOf<Car>()
    val discoveredCars: List<Car>
        get() = cars.toList()

    private val handler = Handler(Looper.getMainLooper())
    private var stopped: ((List<Car>, CAppLibError?) -> Unit)? = null
    private val timeout = Runnable { stopScanning() }

    /**
     * Discovery hears each car whose advertisement changed (null while nothing changed) with all
     * cars; stopped hears the end of the scan. A null timeout scans until stopScanning.
     */
    fun scan(service: UUID, timeout: Int?, discovery: (Car?, List<Car>) -> Unit, stopped: (List<Car>, CAppLibError?) -> Unit) {
        if (isScanning) {
            stopped(discoveredCars, CAppLibError.CAR_SCANNER_ALREADY_ACTIVE)
            return
        }
        isScanning = true
        isScanningContinuously = timeout == null
        this.stopped = stopped
        bluetoothHandler.discoveryReceiver = { peripheral, result -> discovered(peripheral, result)?.let { (car, changed) -> discovery(if (changed) car else null, discoveredCars) } }
        bluetoothHandler.scanFailureReceiver = { finish(CAppLibError.INTERNAL_LIBRARY_ERROR) }
        bluetoothHandler.startScan(service)
        timeout?.let { handler.postDelayed(this.timeout, it * 1000L) }
    }

    fun stopScanning() {
        if (!isScanning) return
        bluetoothHandler.stopScan()
        finish(null)
    }

    override fun resolveDisconnectedCar(id: CarIdentifier): Car? = cars.firstOrNull { it.carIdentifier == id }

    private fun finish(error: CAppLibError?) {
        handler.removeCallbacks(timeout)
        isScanning = false
        isScanningContinuously = false
        bluetoothHandler.discoveryReceiver = null
        val completion = stopped
        stopped = null
        completion?.invoke(discoveredCars, error)
    }

    /**
     * Merges the advertisement into its car; null when it is no car's, else the car and whether
     * anything the app sees changed.
     */
    private fun discovered(peripheral: BluetoothPeripheral, result: ScanResult): Pair<Car, Boolean>? {
        val record = result.scanRecord ?: return null
        val manufacturerData = record.manufacturerSpecificData
        if (manufacturerData.size() == 0) return null
        val id = manufacturerData.keyAt(0)
        val data = try {
            ScanDiscoveryManufacturerData(byteArrayOf((id shr 8).toByte(), id.toByte()) + manufacturerData.valueAt(0))
        } catch (e: IllegalArgumentException) {
            return null
        }
        val known = cars.firstOrNull { it == peripheral }
        val car = known ?: Car(peripheral.address, null).also { cars.add(it) }
        var changed = car.updateManufacturerData(data, record.deviceName ?: data.additionalName) || known == null
        if (captureProximity && car.updateProximity(result.rssi)) changed = true
        car.lastSeen = Date()
        if (known == null) Logger.default?.info("CarScanner", "Discovered car $car.")
        return car to changed
    }
}
