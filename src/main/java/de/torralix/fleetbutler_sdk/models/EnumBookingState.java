package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The states a booking moves through, with their wire strings (the lower-case constant names).
 */
public enum EnumBookingState {

    NOT_YET_STARTED("not_yet_started"),
    RUNNING("running"),
    CANCELLED("cancelled"),
    EXPIRED("expired"),
    FINISHED("finished"),
    NEEDS_APPROVAL("needs_approval");

    private final String value;

    private EnumBookingState(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumBookingState fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumBookingState candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumBookingState.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
