package de.torralix.inverscontrol;

/**
 * The car's byte telling whether a card or the key fob is in its holder: 0 is OUT, 1 is IN.
 */
public enum InversStateCard {
    OUT,
    IN,
    UNKNOWN;

    public static InversStateCard fromByte(byte value) {
        return value == 0 ? OUT : value == 1 ? IN : UNKNOWN;
    }
}
