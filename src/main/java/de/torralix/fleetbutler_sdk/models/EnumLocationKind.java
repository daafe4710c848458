package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The kinds of vehicle location, with their wire strings (the lower-case constant names).
 */
public enum EnumLocationKind {

    LAST_KNOWN("last_known"),
    EXPECTED_PICKUP("expected_pickup");

    private final String value;

    private EnumLocationKind(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumLocationKind fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumLocationKind candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumLocationKind.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
