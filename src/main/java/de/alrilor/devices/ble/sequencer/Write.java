package de.alrilor.devices.ble.sequencer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Writes a value and completes with the confirmed write of that characteristic.
 */
public class Write extends Step {
    private final UUID service;
    private final UUID characteristic;
    private final byte[] value;

    public Write(UUID service, UUID characteristic, byte[] value) {
        this.service = service;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public boolean start(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic = find(gatt, service, characteristic);
        // Nothing to wait for when the write can't be issued.
        if (gattCharacteristic == null) {
            return true;
        }
        gattCharacteristic.setValue(value);
        return !gatt.writeCharacteristic(gattCharacteristic);
    }

    @Override
    public boolean completesOnWrite(UUID characteristic) {
        return this.characteristic.equals(characteristic);
    }
}
