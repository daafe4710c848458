/*
 * Jackson reads the execution answer as a wrapper object whose result key holds the nested
 * outcome, and it ignores other top-level keys.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The answer to an executed booking action.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingActionExecutionResponse extends BaseModel {

    @JsonProperty("result")
    public BookingActionExecutionResult result;
}
