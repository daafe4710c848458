/*
 * Package for a lock closed by hand, with a one-byte payload: 1 for locked, 0 otherwise. fromWire
 * reads any nonzero byte as locked.
 */
package de.alrilor.devices.ble.omni.packages;

/**
 * Sent by the lock when it was closed by hand.
 */
public class LockResponse extends BasePackage {
    private final boolean locked;

    public LockResponse(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    byte type() {
        return LOCK_RESPONSE;
    }

    @Override
    byte[] payload() {
        return flag(locked);
    }

    @Override
    public String toString() {
        // Shows the flag; the base toString gives only the class name.
        return "LockResponse(locked=" + locked + ")";
    }
}
