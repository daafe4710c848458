package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The kinds of damage, with their wire strings (the lower-case constant names).
 */
public enum EnumDamageKind {

    SCRATCH("scratch"),
    DENT("dent"),
    CRACK("crack"),
    OTHER("other");

    private final String value;

    private EnumDamageKind(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumDamageKind fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumDamageKind candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumDamageKind.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
