package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The lock states, with their wire strings (the lower-case constant names).
 */
public enum EnumLockState {

    LOCKED("locked"),
    UNLOCKED("unlocked");

    private final String value;

    private EnumLockState(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumLockState fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumLockState candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumLockState.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
