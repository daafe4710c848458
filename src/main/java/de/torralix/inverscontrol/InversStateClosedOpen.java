package de.torralix.inverscontrol;

/**
 * The car's byte for the state of the doors or windows: 0 is CLOSED, 1 is OPEN.
 */
public enum InversStateClosedOpen {
    CLOSED,
    OPEN,
    UNKNOWN;

    public static InversStateClosedOpen fromByte(byte value) {
        return value == 0 ? CLOSED : value == 1 ? OPEN : UNKNOWN;
    }
}
