package de.torralix.inverscontrol;

/**
 * The car's byte for the state of a lock (central lock, immobilizer, handbrake): 0 is LOCKED, 1 is UNLOCKED.
 */
public enum InversStateLockedUnlocked {
    LOCKED,
    UNLOCKED,
    UNKNOWN;

    public static InversStateLockedUnlocked fromByte(byte value) {
        return value == 0 ? LOCKED : value == 1 ? UNLOCKED : UNKNOWN;
    }
}
