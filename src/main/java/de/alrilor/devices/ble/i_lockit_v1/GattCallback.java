/*
 * Speaks the first i-Lockit protocol: initialize queues a subscription to the lock-state
 * characteristic, then one to the battery characteristic, then a step that calls connectionReady
 * after both have finished. The first byte of each notification goes to the shared base class,
 * which keeps the last value and reports it. Commands are single bytes written to COMMAND, built
 * by command.
 */
package de.alrilor.devices.ble.i_lockit_v1;

import android.bluetooth.BluetoothGatt;

import de.alrilor.devices.ble.i_lockit_common.ILockitGattCallback;
import de.alrilor.devices.ble.sequencer.Eventually;
import de.alrilor.devices.ble.sequencer.Notify;
import de.alrilor.devices.ble.sequencer.Step;
import de.alrilor.devices.ble.sequencer.Write;

import java.util.UUID;

/**
 * First i-Lockit protocol: one-byte commands on COMMAND; the lock state code and the battery
 * percentage each on their own characteristic, sent on subscription and on every change.
 */
public class GattCallback extends ILockitGattCallback {

    public static final UUID SERVICE = UUID.fromString("0000b000-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = UUID.fromString("0000b001-0000-1000-8000-00805f9b34fb");
    public static final UUID STATE = UUID.fromString("0000b002-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY = UUID.fromString("0000b003-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte UNLOCK = 0x01;
    public static final byte LOCK = 0x02;

    @Override
    public void initialize(BluetoothGatt gatt) {
        // The byte is passed signed, so codes from 0x80 up turn negative and LockState.fromCode
        // drops them as unknown.
        enqueue(gatt, new Notify(SERVICE, STATE, DESCRIPTOR)
                .with((gatt1, value) -> lockStateReceived(value[0])).annotate("Listen for lock state"));
        // Masking with 0xFF reads the byte unsigned: 0xC8 gives 200, not -56.
        enqueue(gatt, new Notify(SERVICE, BATTERY, DESCRIPTOR)
                .with((gatt1, value) -> batteryLevelReceived(value[0] & 0xFF)).annotate("Listen for battery level"));
        enqueue(gatt, new Eventually().with((gatt1, value) -> connectionReady(gatt1)));
    }

    @Override
    protected Step command(boolean unlock) {
        return new Write(SERVICE, COMMAND, new byte[]{unlock ? UNLOCK : LOCK});
    }
}
