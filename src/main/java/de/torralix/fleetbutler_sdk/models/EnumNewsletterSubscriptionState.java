package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The newsletter subscription states, with their wire strings (the lower-case constant names).
 */
public enum EnumNewsletterSubscriptionState {

    CONFIRMATION_REQUESTED("confirmation_requested"),
    SUBSCRIBED("subscribed"),
    UNSUBSCRIBED("unsubscribed");

    private final String value;

    private EnumNewsletterSubscriptionState(String value) {
        this.value = value;
    }

    /**
     * Jackson factory. Null gives null; an unknown string logs a warning and gives null rather
     * than failing deserialization.
     */
    @JsonCreator
    protected static EnumNewsletterSubscriptionState fromStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (EnumNewsletterSubscriptionState candidate : values()) {
            if (candidate.value.equals(value)) {
                return candidate;
            }
        }
        Log.w(EnumNewsletterSubscriptionState.class.getSimpleName(), "Invalid enum value \"" + value + "\"");
        return null;
    }

    /**
     * Returns the wire string.
     */
    public String toString() {
        return this.value;
    }

}
