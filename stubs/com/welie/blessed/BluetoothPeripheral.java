// Stand-in for blessed (com.welie.blessed BLE library, not served): a BLE peripheral over Android's BluetoothDevice.
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * The app compares peripherals by their device address. A connection made through
 * BluetoothCentralManager discovers the services on its own; GATT operations are queued and run one
 * after the other, since the Bluetooth stack takes only one at a time.
 */
public class BluetoothPeripheral {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice mDevice;
    private final Queue<Runnable> mCommands = new LinkedList<>();
    private boolean mBusy;
    private boolean mConnected;
    private BluetoothGatt mGatt;
    private Handler mHandler;
    private BluetoothPeripheralCallback mCallback;
    private BluetoothCentralManagerCallback mCentral;

    public BluetoothPeripheral(BluetoothDevice device) {
        mDevice = device;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    void connect(Context context, Handler handler, BluetoothPeripheralCallback callback, BluetoothCentralManagerCallback central) {
        mHandler = handler;
        mCallback = callback;
        mCentral = central;
        mCommands.clear();
        mBusy = false;
        mConnected = false;
        mGatt = mDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void cancelConnection() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Queues a write with response; onCharacteristicWrite tells when it went out.
     */
    public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        if (c == null) {
            return false;
        }
        byte[] copy = value.clone();
        enqueue(() -> {
            // This stub always writes with response, whereas blessed's writeCharacteristic takes
            // the write type as an argument.
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            c.setValue(copy);
            if (!mGatt.writeCharacteristic(c)) {
                completed();
            }
        });
        return true;
    }

    /**
     * Turns notifications of a characteristic on or off, in the peripheral and in its descriptor.
     */
    public boolean setNotify(UUID service, UUID characteristic, boolean enable) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        BluetoothGattDescriptor descriptor = c == null ? null : c.getDescriptor(CCCD);
        if (descriptor == null) {
            return false;
        }
        enqueue(() -> {
            mGatt.setCharacteristicNotification(c, enable);
            // This stub always writes the notification value, even for a characteristic that can
            // only indicate, where blessed writes the indication value.
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!mGatt.writeDescriptor(descriptor)) {
                completed();
            }
        });
        return true;
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        if (mGatt == null || mGatt.getService(service) == null) {
            return null;
        }
        return mGatt.getService(service).getCharacteristic(characteristic);
    }

    private void enqueue(Runnable command) {
        mCommands.add(command);
        next();
    }

    private void next() {
        if (mBusy || mCommands.isEmpty()) {
            return;
        }
        mBusy = true;
        mCommands.poll().run();
    }

    private void completed() {
        mBusy = false;
        next();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasUp = mConnected;
                    mConnected = false;
                    gatt.close();
                    mGatt = null;
                    mCommands.clear();
                    mBusy = false;
                    if (wasUp) {
                        mCentral.onDisconnectedPeripheral(BluetoothPeripheral.this, status);
                    } else {
                        mCentral.onConnectionFailed(BluetoothPeripheral.this, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    return;
                }
                mConnected = true;
                mCentral.onConnectedPeripheral(BluetoothPeripheral.this);
                mCallback.onServicesDiscovered(BluetoothPeripheral.this);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> {
                mCallback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), status);
                completed();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            mHandler.post(() -> {
                mCallback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status);
                completed();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            mHandler.post(() -> mCallback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
        }
    };
}
