package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The orders of a car list, with their wire strings (the lower-case constant names).
 */
public enum EnumCarsOrder {

    AVAILABILITY("availability"),
    DEFAULT("default"),
    DISTANCE("distance"),
    RANGE("range");

    private final String value;

    private EnumCarsOrder(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumCarsOrder fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumCarsOrder candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumCarsOrder.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
