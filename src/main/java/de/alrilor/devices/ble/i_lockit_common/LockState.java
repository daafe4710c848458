package de.alrilor.devices.ble.i_lockit_common;

/**
 * Lock state as the i-Lockit locks report it; the code on the wire is the ordinal.
 */
public enum LockState {
    LOCKED,
    UNLOCKED,
    CANCELED_CLOSE_DUE_TO_MOVEMENT,
    CANCELED_OPEN_DUE_TO_BLOCKED_BOLT,
    CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT;

    /**
     * @return the state, or null for an unknown code.
     */
    public static LockState fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
