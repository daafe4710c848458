package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The why a driver of a vehicle without hardware reports the mileage, with their wire strings (the lower-case constant names).
 */
public enum EnumNoHardwareDriverMileageReportPurpose {

    PRICING("pricing"),
    DRIVERS_LOG("drivers_log");

    private final String value;

    private EnumNoHardwareDriverMileageReportPurpose(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumNoHardwareDriverMileageReportPurpose fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumNoHardwareDriverMileageReportPurpose candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumNoHardwareDriverMileageReportPurpose.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
