/*
 * Runs one session with a BLE lock through the sequencer. initialize subscribes to notifications
 * and writes a key request built from the device secret. The first KeyResponse that arrives
 * supplies the connection key, after which a status request is written, the next notify change is
 * awaited and connectionReady is called. Every later package updates the cached lock and battery
 * values and is forwarded to the overridable hooks. clear resets the key, the cache and the
 * authentication flag so that the next session starts again from the key exchange.
 */
package de.alrilor.devices.ble.omni;

import android.bluetooth.BluetoothGatt;

import de.alrilor.devices.ble.BasicGattCallback;
import de.alrilor.devices.ble.omni.packages.BasePackage;
import de.alrilor.devices.ble.omni.packages.KeyRequest;
import de.alrilor.devices.ble.omni.packages.KeyResponse;
import de.alrilor.devices.ble.omni.packages.LockResponse;
import de.alrilor.devices.ble.omni.packages.StatusRequest;
import de.alrilor.devices.ble.omni.packages.StatusResponse;
import de.alrilor.devices.ble.omni.packages.UnlockRequest;
import de.alrilor.devices.ble.omni.packages.UnlockResponse;
import de.alrilor.devices.ble.sequencer.Eventually;
import de.alrilor.devices.ble.sequencer.ExpectChange;
import de.alrilor.devices.ble.sequencer.Notify;
import de.alrilor.devices.ble.sequencer.Write;

import java.util.Arrays;

/**
 * Device-specific GATT callback which handles the initial connection and service authentication
 * as well as requested commands like lock and unlock.
 */
public class GattCallback extends BasicGattCallback {

    /**
     * Key used before the device has answered the key request; clear restores it.
     */
    private static final byte INITIAL_CONNECTION_KEY = 0;

    /**
     * Replaced by the key from the first KeyResponse; any request built before that, including an
     * early unlock, carries the initial value.
     */
    private byte connectionKey = INITIAL_CONNECTION_KEY;
    private final String deviceSecret;

    /**
     * Boxed so that null means nothing has been received since the last clear, which lets
     * requestCurrentStatus skip values it does not have.
     */
    private Boolean lastUnlocked;
    private Float lastBatteryVoltage;
    private boolean didAuthenticate = false;

    protected GattCallback(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    public void unlock(int mode) {
        // The key and the timestamp are read when the command is enqueued, not when the sequencer
        // writes it.
        enqueue(new Write(UUIDS.SERVICE, UUIDS.WRITE, new UnlockRequest(connectionKey, mode, getCurrentTimestamp()).toWire())
                .annotate("Write unlock command")
        );
    }

    @Override
    protected void requestCurrentStatus() {
        // Replays the cached values through the hooks without sending anything to the device.
        if (lastUnlocked != null) {
            onLockUpdate(lastUnlocked);
        }
        if (lastBatteryVoltage != null) {
            onBatteryVoltageUpdate(lastBatteryVoltage);
        }
    }

    @Override
    public void initialize(BluetoothGatt gatt) {
        // The notification subscription is enqueued before the key write, so the KeyResponse
        // notification has a handler when it arrives.
        enqueue(gatt, new Notify(UUIDS.SERVICE, UUIDS.NOTIFY, UUIDS.DESCRIPTOR)
                .with(this::onDataReceived)
                .annotate("Listen for packages"));
        enqueue(gatt, new Write(UUIDS.SERVICE, UUIDS.WRITE, new KeyRequest(deviceSecret).toWire())
                .annotate("Write device secret"));
    }

    private void onDataReceived(BluetoothGatt gatt, byte[] data) {
        BasePackage basePackage = BasePackage.fromWire(data);
        // If the whole notification does not parse, it is parsed again without its last byte, e.g.
        // 17 bytes are retried as the first 16; for an empty array Arrays.copyOf gets length -1
        // and throws.
        if (basePackage == null) {
            basePackage = BasePackage.fromWire(Arrays.copyOf(data, data.length - 1));
        }
        if (basePackage == null) {
            return;
        }

        // Only the first KeyResponse authenticates; later ones go to onPackageReceived, which only
        // logs them.
        if (!didAuthenticate && basePackage instanceof KeyResponse) {
            didAuthenticate = true;
            connectionKey = ((KeyResponse) basePackage).getKey();
            onAuthenticated(gatt);
        } else {
            onPackageReceived(basePackage);
        }
    }

    private void onAuthenticated(BluetoothGatt gatt) {
        // Status request, wait for its notification, then report the connection ready; the
        // sequencer runs these three steps in this order.
        enqueue(gatt, new Write(UUIDS.SERVICE, UUIDS.WRITE, new StatusRequest(connectionKey).toWire())
                .annotate("Write status request command"));
        enqueue(gatt, new ExpectChange(UUIDS.NOTIFY)
                .annotate("Waiting for initial status update"));
        enqueue(gatt, new Eventually()
                .with((gatt1, bytes) -> connectionReady(gatt1)));
    }

    private void onPackageReceived(BasePackage basePackage) {
        log(basePackage.toString());
        if (basePackage instanceof UnlockResponse) {
            // The assignment inside the call updates the cache and passes the same value to the
            // hook.
            onLockUpdate(lastUnlocked = ((UnlockResponse) basePackage).isUnlocked());
        }
        if (basePackage instanceof LockResponse) {
            // LockResponse reports locked, so the value is negated to keep lastUnlocked meaning
            // unlocked.
            onLockUpdate(lastUnlocked = !((LockResponse) basePackage).isLocked());
        }
        if (basePackage instanceof StatusResponse) {
            StatusResponse statusResponse = (StatusResponse) basePackage;
            onLockUpdate(lastUnlocked = statusResponse.isUnlocked());
            onBatteryVoltageUpdate(lastBatteryVoltage = statusResponse.getBatteryVoltage());
        }
    }

    @Override
    protected void clear() {
        // State is reset before super.clear so that a reconnect must exchange keys again before it
        // is authenticated.
        connectionKey = INITIAL_CONNECTION_KEY;
        lastUnlocked = null;
        lastBatteryVoltage = null;
        didAuthenticate = false;
        super.clear();
    }

    /**
     * @return current UNIX timestamp.
     */
    private int getCurrentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Invoked if the lock's state changed.
     *
     * @param unlocked indicates if the lock is currently unlocked.
     */
    protected void onLockUpdate(boolean unlocked) {
    }

    /**
     * Invoked if the lock's battery voltage changed.
     *
     * @param volts the current battery voltage.
     */
    protected void onBatteryVoltageUpdate(float volts) {
    }
}
