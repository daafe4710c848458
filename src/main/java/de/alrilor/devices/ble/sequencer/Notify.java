/*
 * Subscription step. start looks up the descriptor under the service and characteristic, turns on
 * local notification delivery, and writes the enable value to the descriptor. If the descriptor is
 * missing, or the write cannot be issued, start returns true so the queue moves on instead of
 * waiting. Otherwise the step completes when a descriptor write matching both UUIDs is reported.
 */
package de.alrilor.devices.ble.sequencer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Subscribes to a characteristic (local delivery plus the CCCD write) and completes with the
 * descriptor write. Its callback then runs for every notification of that characteristic.
 */
public class Notify extends Step {
    private final UUID service;
    private final UUID characteristic;
    private final UUID descriptor;

    public Notify(UUID service, UUID characteristic, UUID descriptor) {
        this.service = service;
        this.characteristic = characteristic;
        this.descriptor = descriptor;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    @Override
    public boolean start(BluetoothGatt gatt) {
        BluetoothGattDescriptor gattDescriptor = find(gatt, service, characteristic, descriptor);
        if (gattDescriptor == null) {
            return true;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattDescriptor.getCharacteristic();
        gatt.setCharacteristicNotification(gattCharacteristic, true);
        gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return !gatt.writeDescriptor(gattDescriptor);
    }

    @Override
    public boolean completesOnDescriptorWrite(UUID characteristic, UUID descriptor) {
        // Both UUIDs must match, because every subscription uses the same descriptor UUID.
        return this.characteristic.equals(characteristic) && this.descriptor.equals(descriptor);
    }
}
