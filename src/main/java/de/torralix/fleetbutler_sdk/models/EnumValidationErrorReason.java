package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The reasons of a validation error that the app reacts to, with their wire strings (the lower-case constant names).
 */
public enum EnumValidationErrorReason {

    HAS_NOT_VALID_LICENSE("has_not_valid_license"),
    HAS_NOT_DRIVER_CUSTOMER_DATA("has_not_driver_customer_data"),
    HAS_NOT_COMPLETE_PROFILE("has_not_complete_profile"),
    HAS_NOT_DRIVER_PAYMENT_DATA("has_not_driver_payment_data"),
    MUST_BE_DRIVER("must_be_driver"),
    CONFIRMATION_ERROR("confirmation_error");

    private final String value;

    private EnumValidationErrorReason(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumValidationErrorReason fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumValidationErrorReason candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumValidationErrorReason.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
