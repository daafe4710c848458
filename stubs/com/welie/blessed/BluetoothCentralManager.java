// Stand-in for blessed (com.welie.blessed BLE library, not served): BLE central over Android's BluetoothAdapter.
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for peripherals offering given services and opens connections to them. One
 * BluetoothPeripheral per address, so callers can keep and compare them.
 */
public class BluetoothCentralManager {

    private final Context mContext;
    private final BluetoothCentralManagerCallback mCallback;
    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private final Map<String, BluetoothPeripheral> mPeripherals = new HashMap<>();
    private ScanCallback mScanCallback;

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        mContext = context.getApplicationContext();
        mCallback = callback;
        mHandler = handler;
        mAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCallback.onBluetoothAdapterStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public boolean isBluetoothEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public boolean isScanning() {
        return mScanCallback != null;
    }

    public void scanForPeripheralsWithServices(UUID[] serviceUUIDs) {
        BluetoothLeScanner scanner = isBluetoothEnabled() ? mAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            mHandler.post(() -> mCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
            return;
        }
        stopScan();
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUUIDs) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                mHandler.post(() -> {
                    if (mScanCallback == this) {
                        mCallback.onDiscoveredPeripheral(getPeripheral(result.getDevice().getAddress()), result);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                mScanCallback = null;
                mHandler.post(() -> mCallback.onScanFailed(errorCode));
            }
        };
        // The scan mode is always low latency in this stub, whereas blessed lets the caller change
        // it with setScanMode.
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
    }

    public void stopScan() {
        if (mScanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
    }

    public BluetoothPeripheral getPeripheral(String address) {
        BluetoothPeripheral peripheral = mPeripherals.get(address);
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(mAdapter.getRemoteDevice(address));
            mPeripherals.put(address, peripheral);
        }
        return peripheral;
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback callback) {
        peripheral.connect(mContext, mHandler, callback, mCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.cancelConnection();
    }
}
