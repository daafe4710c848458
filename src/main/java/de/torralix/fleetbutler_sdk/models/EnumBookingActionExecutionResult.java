package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The outcomes of an executed booking action, with their wire strings (the lower-case constant names).
 */
public enum EnumBookingActionExecutionResult {

    SUCCEEDED("succeeded"),
    FAILED("failed");

    private final String value;

    private EnumBookingActionExecutionResult(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumBookingActionExecutionResult fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumBookingActionExecutionResult candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumBookingActionExecutionResult.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
