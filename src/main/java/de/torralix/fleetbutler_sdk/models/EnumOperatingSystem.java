package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The operating systems of a feedback sender, with their wire strings (the lower-case constant names).
 */
public enum EnumOperatingSystem {

    ANDROID("android");

    private final String value;

    private EnumOperatingSystem(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumOperatingSystem fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumOperatingSystem candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumOperatingSystem.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
