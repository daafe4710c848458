package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The cleanness ratings of a vehicle, with their wire strings (the lower-case constant names).
 */
public enum EnumCleanness {

    BAD("bad"),
    NORMAL("normal"),
    GOOD("good");

    private final String value;

    private EnumCleanness(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumCleanness fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumCleanness candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumCleanness.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
