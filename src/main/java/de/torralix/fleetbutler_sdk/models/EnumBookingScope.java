package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The which bookings a booking list shows, with their wire strings (the lower-case constant names).
 */
public enum EnumBookingScope {

    ACTIVE("active"),
    ALL("all"),
    COMMERCIAL("commercial"),
    PRIVATE("private"),
    INCOMPLETE_DRIVERS_LOGS("incomplete_drivers_logs");

    private final String value;

    private EnumBookingScope(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumBookingScope fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumBookingScope candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumBookingScope.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
