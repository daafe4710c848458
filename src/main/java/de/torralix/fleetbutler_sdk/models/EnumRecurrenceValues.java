/*
 * Maps the two recurrence strings in JSON, "subscriptions_unnecessary" and "monthly", to enum
 * constants. Jackson calls fromStringValue, and toString returns the string again.
 */
package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum EnumRecurrenceValues {

    SUBSCRIPTIONS_UNNECESSARY("subscriptions_unnecessary"),
    MONTHLY("monthly");

    private final String value;

    private EnumRecurrenceValues(String value) {
        this.value = value;
    }

    /**
     * Null returns null without a warning. Any string other than the two listed, for example
     * "Monthly" or "yearly", is logged and returns null.
     */
    @JsonCreator
    protected static EnumRecurrenceValues fromStringValue(String value) {
        if (value == null) {
            return null;
        }

        String val = String.valueOf(value);
        if (val.equals("subscriptions_unnecessary")) {
            return SUBSCRIPTIONS_UNNECESSARY;
        } else if (val.equals("monthly")) {
            return MONTHLY;
        } else {
            Log.w(EnumRecurrenceValues.class.getSimpleName(), "Invalid enum value \"" + String.valueOf(value) + "\"");
            return null;
        }
    }

    public String toString() {
        return (this.value == null) ? "" : this.value;
    }

}
