/*
 * Converts insurance-kind strings in JSON to one of four constants. Jackson calls fromStringValue
 * on input, and toString gives back the string the constant was built with.
 */
package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum EnumInsuranceKind {

    LIABILITY("liability"),
    PARTIALLY_COMPREHENSIVE("partially_comprehensive"),
    FULLY_COMPREHENSIVE("fully_comprehensive"),
    ROAD_SIDE_ASSISTANCE("road_side_assistance");

    private final String value;

    private EnumInsuranceKind(String value) {
        this.value = value;
    }

    /**
     * Uses exact string comparison, so "fully_comprehensive" gives FULLY_COMPREHENSIVE. A null
     * input returns null with no log. Any other string, including one that differs only in case,
     * is logged as a warning and also returns null.
     */
    @JsonCreator
    protected static EnumInsuranceKind fromStringValue(String value) {
        if (value == null) {
            return null;
        }

        String val = String.valueOf(value);
        if (val.equals("liability")) {
            return LIABILITY;
        } else if (val.equals("partially_comprehensive")) {
            return PARTIALLY_COMPREHENSIVE;
        } else if (val.equals("fully_comprehensive")) {
            return FULLY_COMPREHENSIVE;
        } else if (val.equals("road_side_assistance")) {
            return ROAD_SIDE_ASSISTANCE;
        } else {
            Log.w(EnumInsuranceKind.class.getSimpleName(), "Invalid enum value \"" + String.valueOf(value) + "\"");
            return null;
        }
    }

    public String toString() {
        return (this.value == null) ? "" : this.value;
    }

}
