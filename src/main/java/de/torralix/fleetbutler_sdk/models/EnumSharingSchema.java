package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The sharing schemas of a team, with their wire strings (the lower-case constant names).
 */
public enum EnumSharingSchema {

    STATION_BASED("station_based"),
    FREE_FLOATING("free_floating");

    private final String value;

    private EnumSharingSchema(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumSharingSchema fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumSharingSchema candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumSharingSchema.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
