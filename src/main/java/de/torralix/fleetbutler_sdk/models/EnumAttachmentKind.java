/*
 * Maps the attachment-kind strings in JSON to six enum constants. Jackson calls fromStringValue to
 * convert the string, and toString returns the constant's string again.
 */
package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum EnumAttachmentKind {

    RENTAL_CONDITIONS("rental_conditions"),
    GENERAL_BUSINESS_TERMS("general_business_terms"),
    INSURANCE_CONDITIONS("insurance_conditions"),
    FUELING_CONDITIONS("fueling_conditions"),
    PRIVACY_POLICY("privacy_policy"),
    PENALTIES("penalties");

    private final String value;

    private EnumAttachmentKind(String value) {
        this.value = value;
    }

    /**
     * Looks for an exact, case-sensitive match against the six strings and returns the constant
     * for that string. For example, "privacy_policy" gives PRIVACY_POLICY. A null input returns
     * null without logging.
     */
    @JsonCreator
    protected static EnumAttachmentKind fromStringValue(String value) {
        if (value == null) {
            return null;
        }

        String val = String.valueOf(value);
        if (val.equals("rental_conditions")) {
            return RENTAL_CONDITIONS;
        } else if (val.equals("general_business_terms")) {
            return GENERAL_BUSINESS_TERMS;
        } else if (val.equals("insurance_conditions")) {
            return INSURANCE_CONDITIONS;
        } else if (val.equals("fueling_conditions")) {
            return FUELING_CONDITIONS;
        } else if (val.equals("privacy_policy")) {
            return PRIVACY_POLICY;
        } else if (val.equals("penalties")) {
            return PENALTIES;
        } else {
            // An unknown value is logged as a warning and mapped to null, so the JSON read does
            // not fail.
            Log.w(EnumAttachmentKind.class.getSimpleName(), "Invalid enum value \"" + String.valueOf(value) + "\"");
            return null;
        }
    }

    public String toString() {
        return (this.value == null) ? "" : this.value;
    }

}
