// Stand-in for blessed (com.welie.blessed BLE library, not served): a BLE peripheral over Android's BluetoothDevice.
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;

/** The app only compares peripherals by their device address. */
public class BluetoothPeripheral {

    private final BluetoothDevice mDevice;

    public BluetoothPeripheral(BluetoothDevice device) {
        mDevice = device;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }
}
