// Stand-in for blessed (com.welie.blessed BLE library, not served): what a connected peripheral reports.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of one peripheral, delivered on the central manager's handler.
 */
public abstract class BluetoothPeripheralCallback {

    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }
}
