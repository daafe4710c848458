package de.alrilor.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import devices.SimulatedGattDevice;

/**
 * Test host of the simulated devices: Robolectric's Bluetooth shadows carry the links, so the
 * drivers run their own code unchanged.
 */
public final class SimulatedDevices {

    private SimulatedDevices() {
    }

    /**
     * Puts the device in reach at this address: connectGatt opens a link to it, which comes up
     * on the main looper.
     */
    public static BluetoothDevice install(SimulatedGattDevice device, String address, String name) {
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(bluetoothDevice);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            for (BluetoothGattService service : device.getServices()) {
                shadowGatt.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
            }
            shadowGatt.setGattCallback(device.attach(gatt, shadowGatt.getGattCallback()));
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
        });
        return bluetoothDevice;
    }
}
