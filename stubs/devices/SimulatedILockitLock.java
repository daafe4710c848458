// Stand-in device: a simulated i-Lockit bike lock, protocol version 1 or 2 (no such lock on these machines).
package devices;

import de.alrilor.devices.ble.i_lockit_common.LockState;

import java.util.UUID;

/**
 * The lock moves its bolt on command. It refuses to close while the bike moves or the bolt is
 * blocked, and answers with the matching canceled state.
 */
public class SimulatedILockitLock extends SimulatedGattDevice {

    private final int mVersion;
    private LockState mState = LockState.LOCKED;
    public boolean moving;
    public boolean boltBlocked;
    public int batteryLevel = 80;

    public SimulatedILockitLock(int version) {
        mVersion = version;
        if (version == 1) {
            addCharacteristic(de.alrilor.devices.ble.i_lockit_v1.GattCallback.SERVICE, de.alrilor.devices.ble.i_lockit_v1.GattCallback.COMMAND, true);
            addCharacteristic(de.alrilor.devices.ble.i_lockit_v1.GattCallback.SERVICE, de.alrilor.devices.ble.i_lockit_v1.GattCallback.STATE, false);
            addCharacteristic(de.alrilor.devices.ble.i_lockit_v1.GattCallback.SERVICE, de.alrilor.devices.ble.i_lockit_v1.GattCallback.BATTERY, false);
        } else {
            addCharacteristic(de.alrilor.devices.ble.i_lockit_v2.GattCallback.SERVICE, de.alrilor.devices.ble.i_lockit_v2.GattCallback.WRITE, true);
            addCharacteristic(de.alrilor.devices.ble.i_lockit_v2.GattCallback.SERVICE, de.alrilor.devices.ble.i_lockit_v2.GattCallback.NOTIFY, false);
        }
    }

    /**
     * The bolt's position; a canceled move leaves it where it was.
     */
    public boolean isLocked() {
        return mState == LockState.LOCKED;
    }

    private void move(boolean unlock) {
        boolean locked = isLocked();
        if (boltBlocked) {
            reportState(unlock ? LockState.CANCELED_OPEN_DUE_TO_BLOCKED_BOLT : LockState.CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT);
        } else if (!unlock && moving) {
            reportState(LockState.CANCELED_CLOSE_DUE_TO_MOVEMENT);
        } else {
            locked = !unlock;
            reportState(locked ? LockState.LOCKED : LockState.UNLOCKED);
        }
        mState = locked ? LockState.LOCKED : LockState.UNLOCKED;
    }

    private void reportState(LockState state) {
        if (mVersion == 1) {
            notify(de.alrilor.devices.ble.i_lockit_v1.GattCallback.STATE, new byte[]{(byte) state.ordinal()});
        } else {
            notify(de.alrilor.devices.ble.i_lockit_v2.GattCallback.NOTIFY,
                    new byte[]{de.alrilor.devices.ble.i_lockit_v2.GattCallback.LOCK_STATE, (byte) state.ordinal()});
        }
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (mVersion == 1 && value.length == 1) {
            if (value[0] == de.alrilor.devices.ble.i_lockit_v1.GattCallback.UNLOCK || value[0] == de.alrilor.devices.ble.i_lockit_v1.GattCallback.LOCK) {
                move(value[0] == de.alrilor.devices.ble.i_lockit_v1.GattCallback.UNLOCK);
            }
        } else if (mVersion == 2 && value.length == 2) {
            if (value[0] == de.alrilor.devices.ble.i_lockit_v2.GattCallback.BOLT) {
                move(value[1] == 1);
            } else if (value[0] == de.alrilor.devices.ble.i_lockit_v2.GattCallback.STATUS) {
                reportState(mState);
                notify(de.alrilor.devices.ble.i_lockit_v2.GattCallback.NOTIFY,
                        new byte[]{de.alrilor.devices.ble.i_lockit_v2.GattCallback.BATTERY, (byte) batteryLevel});
            }
        }
    }

    /**
     * Version 1 reports state and battery as soon as they are subscribed.
     */
    @Override
    protected void onSubscribed(UUID characteristic) {
        if (characteristic.equals(de.alrilor.devices.ble.i_lockit_v1.GattCallback.STATE)) {
            reportState(mState);
        } else if (characteristic.equals(de.alrilor.devices.ble.i_lockit_v1.GattCallback.BATTERY)) {
            notify(characteristic, new byte[]{(byte) batteryLevel});
        }
    }
}
