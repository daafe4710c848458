package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The severities of a booking notification, with their wire strings (the lower-case constant names).
 */
public enum EnumBookingNotificationSeverity {

    INFO("info"),
    WARNING("warning"),
    ERROR("error");

    private final String value;

    private EnumBookingNotificationSeverity(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumBookingNotificationSeverity fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumBookingNotificationSeverity candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumBookingNotificationSeverity.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
