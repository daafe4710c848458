package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The fuel types, with their wire strings (the lower-case constant names).
 */
public enum EnumFuelType {

    ELECTRIC("electric"),
    PETROL("petrol"),
    DIESEL("diesel");

    private final String value;

    private EnumFuelType(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumFuelType fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumFuelType candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumFuelType.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
