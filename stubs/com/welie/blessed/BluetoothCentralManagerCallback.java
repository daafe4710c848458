// Stand-in for blessed (com.welie.blessed BLE library, not served): what the central manager reports.
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Events of the central manager, delivered on the handler given to it.
 */
public abstract class BluetoothCentralManagerCallback {

    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onScanFailed(int errorCode) {
    }

    /**
     * @param state one of BluetoothAdapter.STATE_*.
     */
    public void onBluetoothAdapterStateChanged(int state) {
    }
}
