package de.alrilor.devices.ble.sequencer;

import android.bluetooth.BluetoothGatt;

/**
 * Completes as soon as the queue reaches it, so its callback runs after every earlier step.
 */
public class Eventually extends Step {

    @Override
    public boolean start(BluetoothGatt gatt) {
        return true;
    }
}
