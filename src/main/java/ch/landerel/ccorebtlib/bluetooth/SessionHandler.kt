/*
 * Opens and closes GATT sessions for cars, keyed by Bluetooth address, and moves each car through
 * CONNECTING, CONNECTED, DISCONNECTING and one of the two disconnected states. A session is stored
 * before the connection starts. Once services are discovered the car's notifications are enabled,
 * and only a successful notification update marks the car connected and reports it. Incoming
 * notify values go to messageReceiver. Each write queues its completion on the session, and closed
 * answers any that are still queued with false when the peripheral goes away.
 */
package ch.landerel.ccorebtlib.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.utils.Logger

import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback

import java.util.LinkedList

/**
 * One GATT session per car. A session is up (the car CONNECTED) once the car's notifications are
 * on, so nothing the car answers is missed. Closing it on purpose ends in DISCONNECTED, losing it in
 * DISCONNECTED_UNEXPECTED.
 */
class SessionHandler(private val bluetoothHandler: BluetoothHandler) {
    private class Session(val car: Car, val peripheral: BluetoothPeripheral) {
        /**
         * Completions are kept in send order, and each write callback takes the oldest one, so the
         * queue must stay in step with the writes actually issued.
         */
        val writes = LinkedList<(Boolean) -> Unit>()
    }

    private val sessions = mutableMapOf<String, Session>()

    /**
     * Hears every message a connected car sends.
     */
    internal var messageReceiver: ((Car, ByteArray) -> Unit)? = null

    /**
     * Hears each car whose session came up.
     */
    internal var connectionReceiver: ((Car) -> Unit)? = null

    init {
        // Takes BluetoothHandler's single disconnection slot, so lost and failed connections of
        // every session end up in closed.
        bluetoothHandler.disconnectionReceiver = { peripheral -> closed(peripheral) }
    }

    fun connectedCar(id: CarIdentifier): Car? = connectedCars().firstOrNull { it.carIdentifier == id }

    /**
     * Sessions that are still connecting or already disconnecting are left out.
     */
    fun connectedCars(): List<Car> = sessions.values.map { it.car }.filter { it.state == Car.ConnectionState.CONNECTED }

    /**
     * Does nothing while the car has a session or one is coming up.
     */
    fun createSessionForCar(car: Car) {
        if (sessions.containsKey(car.btAddress)) return
        val session = Session(car, bluetoothHandler.peripheral(car.btAddress))
        // The session is stored before connect, so a repeated call during the connection attempt
        // returns early.
        sessions[car.btAddress] = session
        car.state = Car.ConnectionState.CONNECTING
        bluetoothHandler.connect(session.peripheral, object : BluetoothPeripheralCallback() {
            override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
                // setNotify returns false when the peripheral lacks the service or the notify
                // characteristic, so such a car is dropped at once.
                if (!peripheral.setNotify(BLEConfig.BLE_CCORE_BT_SERVICE_UUID, BLEConfig.BLE_CCORE_BT_NOTIFY_UUID, true)) {
                    Logger.default?.error("SessionHandler", "Car $car does not offer the car service.")
                    disconnectCar(car)
                }
            }

            override fun onNotificationStateUpdate(peripheral: BluetoothPeripheral, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectCar(car)
                    return
                }
                car.state = Car.ConnectionState.CONNECTED
                // Example: services are discovered, the notify update arrives with GATT_SUCCESS,
                // and the car becomes CONNECTED here; any other status disconnects the car
                // instead.
                connectionReceiver?.invoke(car)
            }

            override fun onCharacteristicUpdate(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (characteristic.uuid == BLEConfig.BLE_CCORE_BT_NOTIFY_UUID) messageReceiver?.invoke(car, value)
            }

            override fun onCharacteristicWrite(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: Int) {
                session.writes.poll()?.invoke(status == BluetoothGatt.GATT_SUCCESS)
            }
        })
    }

    fun disconnectCar(car: Car) {
        val session = sessions[car.btAddress] ?: return
        // DISCONNECTING tells closed that the end was requested, which yields DISCONNECTED rather
        // than DISCONNECTED_UNEXPECTED.
        car.state = Car.ConnectionState.DISCONNECTING
        bluetoothHandler.cancelConnection(session.peripheral)
    }

    fun disconnectVehicle(id: CarIdentifier) {
        sessions.values.firstOrNull { it.car.carIdentifier == id }?.let { disconnectCar(it.car) }
    }

    /**
     * Writes one message to a connected car; sent hears whether it went out.
     */
    internal fun send(car: Car, bytes: ByteArray, sent: (Boolean) -> Unit) {
        val session = sessions[car.btAddress]
        if (session == null || car.state != Car.ConnectionState.CONNECTED) {
            sent(false)
            return
        }
        // The completion is queued before writing so the write callback finds it; a refused write
        // is taken back off the tail and reported as false.
        session.writes.add(sent)
        if (!session.peripheral.writeCharacteristic(BLEConfig.BLE_CCORE_BT_SERVICE_UUID, BLEConfig.BLE_CCORE_BT_WRITE_UUID, bytes)) {
            session.writes.removeLast()
            sent(false)
        }
    }

    private fun closed(peripheral: BluetoothPeripheral) {
        val session = sessions.remove(peripheral.address) ?: return
        // Pending writes will never complete, so each one hears false.
        session.writes.forEach { it(false) }
        session.car.state = if (session.car.state == Car.ConnectionState.DISCONNECTING) {
            Car.ConnectionState.DISCONNECTED
        } else {
            Car.ConnectionState.DISCONNECTED_UNEXPECTED
        }
    }
}
