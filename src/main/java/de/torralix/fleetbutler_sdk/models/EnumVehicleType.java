package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The vehicle types, with their wire strings (the lower-case constant names).
 */
public enum EnumVehicleType {

    CAR("car"),
    BIKE("bike"),
    SCOOTER("scooter"),
    KICKSCOOTER("kickscooter");

    private final String value;

    private EnumVehicleType(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumVehicleType fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumVehicleType candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumVehicleType.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
