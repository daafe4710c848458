package ch.landerel.ccorebtlib

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import ch.landerel.ccorebtlib.utilities.SingletonHolder

import devices.landerel.SimulatedLanderelCar

import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The air between the library and the simulated car: Robolectric's Bluetooth shadows carry the
 * car's advertisement and its GATT link, so the library runs its own code unchanged.
 */
object SimulatedCarAir {

    /**
     * The car library keeps one CAppLib per process, bound to the application and Bluetooth of the
     * test that made it: a test that uses it starts and leaves the library unmade.
     */
    @JvmStatic
    fun forgetCarLibrary() {
        val holder = SingletonHolder::class.java
        holder.getDeclaredField("instance").apply { isAccessible = true }.set(CAppLib, null)
        val constructor = CAppLib::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        holder.getDeclaredField("creator").apply { isAccessible = true }.set(CAppLib, { context: Context -> constructor.newInstance(context) })
    }

    @JvmStatic
    fun install(car: SimulatedLanderelCar, address: String) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadowGatt = shadowOf(gatt)
            car.services.forEach { service ->
                shadowGatt.addDiscoverableService(service)
                service.characteristics.forEach { shadowGatt.allowCharacteristicNotification(it) }
            }
            shadowGatt.setGattCallback(car.attach(gatt, shadowGatt.gattCallback))
            Handler(Looper.getMainLooper()).post { shadowGatt.notifyConnection(address) }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(car.advertisement), -55, SystemClock.elapsedRealtimeNanos())
        )
    }

    /**
     * Runs the main looper (the library's thread) until the condition holds; timers of the library
     * run on real time.
     */
    fun idleUntil(seconds: Long = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("Condition not met within $seconds s")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
