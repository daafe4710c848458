package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The what an on-board RFID slot holds, with their wire strings (the lower-case constant names).
 */
public enum EnumRfidSlotKind {

    NO_CARD("no_card"),
    FUEL_CARD("fuel_card"),
    CHARGING_CARD("charging_card");

    private final String value;

    private EnumRfidSlotKind(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumRfidSlotKind fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumRfidSlotKind candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumRfidSlotKind.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
