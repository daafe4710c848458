package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Access data of a car with an invers CloudBoxx.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudBoxxData extends BaseModel {

    @JsonProperty("drive")
    public CloudBoxxToken drive;
}
