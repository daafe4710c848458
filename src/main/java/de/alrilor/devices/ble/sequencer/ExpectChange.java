package de.alrilor.devices.ble.sequencer;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * Waits for the next notification of a characteristic, so later steps follow the device's answer.
 */
public class ExpectChange extends Step {
    private final UUID characteristic;

    public ExpectChange(UUID characteristic) {
        this.characteristic = characteristic;
    }

    @Override
    public boolean start(BluetoothGatt gatt) {
        return false;
    }

    @Override
    public boolean completesOnChange(UUID characteristic) {
        return this.characteristic.equals(characteristic);
    }
}
