package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The kinds of drivers log trip, with their wire strings (the lower-case constant names).
 */
public enum EnumDriversLogKind {

    PERSONAL("personal"),
    DRIVE_HOME("drive_home"),
    OFFICIAL("official");

    private final String value;

    private EnumDriversLogKind(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumDriversLogKind fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumDriversLogKind candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumDriversLogKind.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
