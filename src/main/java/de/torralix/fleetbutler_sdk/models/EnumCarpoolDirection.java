package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The directions of a carpool, with their wire strings (the lower-case constant names).
 */
public enum EnumCarpoolDirection {

    TO_WORK_TRIP("to_work_trip"),
    RETURN_TRIP("return_trip");

    private final String value;

    private EnumCarpoolDirection(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumCarpoolDirection fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumCarpoolDirection candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumCarpoolDirection.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
