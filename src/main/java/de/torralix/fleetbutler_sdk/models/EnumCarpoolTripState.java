package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The states of a carpool trip, with their wire strings (the lower-case constant names).
 */
public enum EnumCarpoolTripState {

    PLANNED("planned"),
    CANCELLED("cancelled"),
    FINISHED("finished");

    private final String value;

    private EnumCarpoolTripState(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumCarpoolTripState fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumCarpoolTripState candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumCarpoolTripState.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
