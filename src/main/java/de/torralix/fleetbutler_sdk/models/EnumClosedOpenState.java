package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The closed/open states, e.g. of the doors, with their wire strings (the lower-case constant names).
 */
public enum EnumClosedOpenState {

    CLOSED("closed"),
    OPEN("open");

    private final String value;

    private EnumClosedOpenState(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumClosedOpenState fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumClosedOpenState candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumClosedOpenState.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
