/*
 * Converts replay-reason strings in JSON to one of three constants through fromStringValue. The
 * toString method gives back the stored string, so a constant read in and written out keeps the
 * same string.
 */
package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum EnumReplayReason {

    CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED("central_lock_and_immobilizer_changed"),
    GENERIC_UPDATE("generic_update"),
    CENTRAL_LOCK_CHANGED("central_lock_changed");

    private final String value;

    private EnumReplayReason(String value) {
        this.value = value;
    }

    /**
     * Compares the input exactly against each string and returns the first match.
     * "central_lock_changed" and "central_lock_and_immobilizer_changed" are different whole
     * strings, so neither one matches the other. Null gives null; an unknown string is logged and
     * gives null.
     */
    @JsonCreator
    protected static EnumReplayReason fromStringValue(String value) {
        if (value == null) {
            return null;
        }

        String val = String.valueOf(value);
        if (val.equals("central_lock_and_immobilizer_changed")) {
            return CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED;
        } else if (val.equals("generic_update")) {
            return GENERIC_UPDATE;
        } else if (val.equals("central_lock_changed")) {
            return CENTRAL_LOCK_CHANGED;
        } else {
            Log.w(EnumReplayReason.class.getSimpleName(), "Invalid enum value \"" + String.valueOf(value) + "\"");
            return null;
        }
    }

    public String toString() {
        return (this.value == null) ? "" : this.value;
    }

}
