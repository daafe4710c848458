/*
 * Unlock answer with a one-byte flag payload: 1 for unlocked, 0 otherwise. fromWire treats any
 * nonzero byte as unlocked.
 */
package de.alrilor.devices.ble.omni.packages;

public class UnlockResponse extends BasePackage {
    private final boolean unlocked;

    public UnlockResponse(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    @Override
    byte type() {
        return UNLOCK_RESPONSE;
    }

    @Override
    byte[] payload() {
        return flag(unlocked);
    }

    @Override
    public String toString() {
        return "UnlockResponse(unlocked=" + unlocked + ")";
    }
}
