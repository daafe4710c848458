package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * The messages and machine-readable reasons for one attribute of a validation error. The name is the attribute ("base", "user"); the server sends it as the key of the errors object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeError extends BaseModel {

    @JsonProperty("name")
    public String name;

    @JsonProperty("messages")
    public List<String> messages;

    @JsonProperty("reasons")
    public List<String> reasons;
}
