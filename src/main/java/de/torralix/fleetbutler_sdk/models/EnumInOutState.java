package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The whether a card or key fob is in its slot, with their wire strings (the lower-case constant names).
 */
public enum EnumInOutState {

    IN("in"),
    OUT("out");

    private final String value;

    private EnumInOutState(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumInOutState fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumInOutState candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumInOutState.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
