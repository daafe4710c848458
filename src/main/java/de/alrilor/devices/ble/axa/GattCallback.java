package de.alrilor.devices.ble.axa;

import android.bluetooth.BluetoothGatt;

import de.alrilor.devices.ble.BasicGattCallback;
import de.alrilor.devices.ble.sequencer.Eventually;
import de.alrilor.devices.ble.sequencer.ExpectChange;
import de.alrilor.devices.ble.sequencer.Notify;
import de.alrilor.devices.ble.sequencer.Write;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Driver of the module-id lock. The lock takes one-byte commands on COMMAND, the first being
 * AUTHENTICATE followed by the secret, and notifies its status byte (a LockStatus ordinal) on
 * STATUS; it answers the secret with its current status. The lock is closed by hand only.
 */
public class GattCallback extends BasicGattCallback {

    public static final UUID SERVICE = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
    public static final UUID STATUS = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte AUTHENTICATE = 0x00;
    public static final byte UNLOCK = 0x01;
    public static final byte LOCKABLE = 0x02;

    public enum LockStatus {
        LOCKED,
        UNLOCKED,
        LOCKABLE
    }

    private final String secret;
    private LockStatus lastStatus;

    public GattCallback(String secret) {
        this.secret = secret;
    }

    public void unlock() {
        enqueue(new Write(SERVICE, COMMAND, new byte[]{UNLOCK}).annotate("Write unlock command"));
    }

    /**
     * Releases the bolt catch, so the lock can be closed by hand.
     */
    public void lockable() {
        enqueue(new Write(SERVICE, COMMAND, new byte[]{LOCKABLE}).annotate("Write lockable command"));
    }

    @Override
    public void initialize(BluetoothGatt gatt) {
        byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
        byte[] authentication = new byte[secretBytes.length + 1];
        authentication[0] = AUTHENTICATE;
        System.arraycopy(secretBytes, 0, authentication, 1, secretBytes.length);

        enqueue(gatt, new Notify(SERVICE, STATUS, DESCRIPTOR).with(this::onStatusReceived).annotate("Listen for status"));
        enqueue(gatt, new Write(SERVICE, COMMAND, authentication).annotate("Write secret"));
        // A wrong secret gets no answer, so the connection never becomes ready.
        enqueue(gatt, new ExpectChange(STATUS).annotate("Waiting for initial status"));
        enqueue(gatt, new Eventually().with((gatt1, bytes) -> connectionReady(gatt1)));
    }

    private void onStatusReceived(BluetoothGatt gatt, byte[] value) {
        if (value == null || value.length != 1 || value[0] < 0 || value[0] >= LockStatus.values().length) {
            log("Unknown status dropped");
            return;
        }
        lastStatus = LockStatus.values()[value[0]];
        log("Status: " + lastStatus);
        onStatusUpdate(lastStatus);
    }

    @Override
    protected void requestCurrentStatus() {
        if (lastStatus != null) {
            onStatusUpdate(lastStatus);
        }
    }

    @Override
    protected void clear() {
        lastStatus = null;
        super.clear();
    }

    protected void onStatusUpdate(LockStatus status) {
    }
}
