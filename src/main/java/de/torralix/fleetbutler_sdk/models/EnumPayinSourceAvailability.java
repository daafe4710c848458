package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The availability of a payin source, with their wire strings (the lower-case constant names).
 */
public enum EnumPayinSourceAvailability {

    AVAILABLE("available"),
    UNAVAILABLE("unavailable");

    private final String value;

    private EnumPayinSourceAvailability(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumPayinSourceAvailability fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumPayinSourceAvailability candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumPayinSourceAvailability.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
