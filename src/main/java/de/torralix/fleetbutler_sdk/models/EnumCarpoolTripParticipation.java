package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The the user's participation in a carpool trip, with their wire strings (the lower-case constant names).
 */
public enum EnumCarpoolTripParticipation {

    PARTICIPATING("participating"),
    CANCELLED("cancelled");

    private final String value;

    private EnumCarpoolTripParticipation(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumCarpoolTripParticipation fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumCarpoolTripParticipation candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumCarpoolTripParticipation.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
