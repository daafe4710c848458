package de.torralix.inverscontrol;

/**
 * The car's byte for the state of a switch (ignition, lights, charging): 0 is OFF, 1 is ON.
 */
public enum InversStateOffOn {
    OFF,
    ON,
    UNKNOWN;

    public static InversStateOffOn fromByte(byte value) {
        return value == 0 ? OFF : value == 1 ? ON : UNKNOWN;
    }
}
