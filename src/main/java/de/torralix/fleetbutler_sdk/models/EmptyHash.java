package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The answer of calls that return an empty JSON object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyHash extends BaseModel {
}
