package de.alrilor.devices.ble.i_lockit_common;

import de.alrilor.devices.ble.BasicGattCallback;
import de.alrilor.devices.ble.sequencer.Step;

/**
 * What both i-Lockit protocol versions share: lock and unlock commands, lock state and battery
 * level reports. The versions differ in their GATT layout and framing (i_lockit_v1, i_lockit_v2).
 */
public abstract class ILockitGattCallback extends BasicGattCallback {

    private LockState lastLockState;
    private Integer lastBatteryLevel;

    public void unlock() {
        enqueue(command(true).annotate("Write unlock command"));
    }

    public void lock() {
        enqueue(command(false).annotate("Write lock command"));
    }

    /**
     * @return the step that writes the version's lock or unlock command.
     */
    protected abstract Step command(boolean unlock);

    protected void lockStateReceived(int code) {
        LockState state = LockState.fromCode(code);
        if (state == null) {
            log("Unknown lock state " + code + " dropped");
            return;
        }
        log("Lock state: " + state);
        onLockUpdate(lastLockState = state);
    }

    protected void batteryLevelReceived(int level) {
        onBatteryLevelUpdate(lastBatteryLevel = level);
    }

    @Override
    protected void requestCurrentStatus() {
        if (lastLockState != null) {
            onLockUpdate(lastLockState);
        }
        if (lastBatteryLevel != null) {
            onBatteryLevelUpdate(lastBatteryLevel);
        }
    }

    @Override
    protected void clear() {
        lastLockState = null;
        lastBatteryLevel = null;
        super.clear();
    }

    protected void onLockUpdate(LockState state) {
    }

    /**
     * @param level battery level in percent.
     */
    protected void onBatteryLevelUpdate(int level) {
    }
}
