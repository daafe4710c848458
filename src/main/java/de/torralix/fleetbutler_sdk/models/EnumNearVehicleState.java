package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The whether the phone is connected to the vehicle, with their wire strings (the lower-case constant names).
 */
public enum EnumNearVehicleState {

    CONNECTED("connected"),
    NOT_CONNECTED("not_connected");

    private final String value;

    private EnumNearVehicleState(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumNearVehicleState fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumNearVehicleState candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumNearVehicleState.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
