package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A failed call as a Callback.GeneralCallback sees it: the mapped error and the server's message,
 * if the error body had one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorMessage extends BaseModel {

    @JsonIgnore
    public Callback.Error error;

    @JsonProperty("error_message")
    public String errorMessage;
}
