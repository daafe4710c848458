package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The roles of a user in a carpool, with their wire strings (the lower-case constant names).
 */
public enum EnumCarpoolUserRole {

    DRIVER("driver"),
    GUEST("guest"),
    MEMBER("member"),
    MEMBER_SINGLE_TRIP("member_single_trip"),
    PENDING("pending"),
    PENDING_SINGLE_TRIP("pending_single_trip"),
    REJECTED("rejected");

    private final String value;

    private EnumCarpoolUserRole(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumCarpoolUserRole fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumCarpoolUserRole candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumCarpoolUserRole.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
