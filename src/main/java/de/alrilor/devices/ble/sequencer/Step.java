package de.alrilor.devices.ble.sequencer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One GATT operation of the sequencer queue. GATT allows only one outstanding operation per link,
 * so BasicGattCallback starts a step only after the previous one has completed.
 */
public abstract class Step {

    /**
     * Runs with the gatt and the value that completed the step (null where there is none).
     */
    public interface Callback {
        void run(BluetoothGatt gatt, byte[] value);
    }

    private String annotation;
    private Callback callback;

    /**
     * Sets the label the step is logged with.
     */
    public Step annotate(String annotation) {
        this.annotation = annotation;
        return this;
    }

    public Step with(Callback callback) {
        this.callback = callback;
        return this;
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * Issues the operation.
     *
     * @return true when the step is complete at once, false when it waits for a GATT callback.
     */
    public abstract boolean start(BluetoothGatt gatt);

    public boolean completesOnWrite(UUID characteristic) {
        return false;
    }

    public boolean completesOnDescriptorWrite(UUID characteristic, UUID descriptor) {
        return false;
    }

    public boolean completesOnChange(UUID characteristic) {
        return false;
    }

    /**
     * @return the characteristic, or null when the device lacks the service or characteristic.
     */
    static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    static BluetoothGattDescriptor find(BluetoothGatt gatt, UUID service, UUID characteristic, UUID descriptor) {
        BluetoothGattCharacteristic gattCharacteristic = find(gatt, service, characteristic);
        return gattCharacteristic == null ? null : gattCharacteristic.getDescriptor(descriptor);
    }

    @Override
    public String toString() {
        return annotation != null ? annotation : getClass().getSimpleName();
    }
}
