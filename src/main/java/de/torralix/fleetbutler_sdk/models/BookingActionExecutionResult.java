/*
 * Jackson maps the nested outcome of a booking action, an enum result plus a free-text message,
 * from JSON, and it skips unknown keys.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Outcome and message of an executed booking action.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingActionExecutionResult extends BaseModel {

    @JsonProperty("result")
    public EnumBookingActionExecutionResult result;

    @JsonProperty("message")
    public String message;
}
