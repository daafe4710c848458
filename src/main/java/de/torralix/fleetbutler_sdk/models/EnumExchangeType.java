package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The vehicle exchange types, with their wire strings (the lower-case constant names).
 */
public enum EnumExchangeType {

    EGO_MOVEMENT("ego_movement");

    private final String value;

    private EnumExchangeType(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumExchangeType fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumExchangeType candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumExchangeType.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
