package de.alrilor.devices.ble.i_lockit_v2;

import android.bluetooth.BluetoothGatt;

import de.alrilor.devices.ble.i_lockit_common.ILockitGattCallback;
import de.alrilor.devices.ble.sequencer.Eventually;
import de.alrilor.devices.ble.sequencer.ExpectChange;
import de.alrilor.devices.ble.sequencer.Notify;
import de.alrilor.devices.ble.sequencer.Step;
import de.alrilor.devices.ble.sequencer.Write;

import java.util.UUID;

/**
 * Second i-Lockit protocol: request/answer frames of two bytes [kind, value] over one write and
 * one notify characteristic. The lock answers STATUS with a LOCK_STATE and a BATTERY frame and
 * reports LOCK_STATE again after every command.
 */
public class GattCallback extends ILockitGattCallback {

    public static final UUID SERVICE = UUID.fromString("0000c000-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000c001-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000c002-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Request: value 1 unlocks, 0 locks. */
    public static final byte BOLT = 0x01;
    /** Request for the LOCK_STATE and BATTERY frames (value ignored). */
    public static final byte STATUS = 0x02;
    /** Answer: value is the LockState code. */
    public static final byte LOCK_STATE = 0x11;
    /** Answer: value is the battery percentage. */
    public static final byte BATTERY = 0x12;

    @Override
    public void initialize(BluetoothGatt gatt) {
        enqueue(gatt, new Notify(SERVICE, NOTIFY, DESCRIPTOR).with(this::onFrame).annotate("Listen for frames"));
        enqueue(gatt, new Write(SERVICE, WRITE, new byte[]{STATUS, 0}).annotate("Write status request"));
        enqueue(gatt, new ExpectChange(NOTIFY).annotate("Waiting for initial status"));
        enqueue(gatt, new Eventually().with((gatt1, value) -> connectionReady(gatt1)));
    }

    private void onFrame(BluetoothGatt gatt, byte[] frame) {
        if (frame == null || frame.length != 2) {
            log("Malformed frame dropped");
        } else if (frame[0] == LOCK_STATE) {
            lockStateReceived(frame[1]);
        } else if (frame[0] == BATTERY) {
            batteryLevelReceived(frame[1] & 0xFF);
        }
    }

    @Override
    protected Step command(boolean unlock) {
        return new Write(SERVICE, WRITE, new byte[]{BOLT, (byte) (unlock ? 1 : 0)});
    }
}
