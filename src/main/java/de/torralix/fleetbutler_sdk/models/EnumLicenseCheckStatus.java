package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The states of the driving licence check, with their wire strings (the lower-case constant names).
 */
public enum EnumLicenseCheckStatus {

    VALID("valid"),
    EXPIRED("expired"),
    IN_PROGRESS("in_progress");

    private final String value;

    private EnumLicenseCheckStatus(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumLicenseCheckStatus fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumLicenseCheckStatus candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumLicenseCheckStatus.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
