/*
 * Holds a charging station's id, name and Location as read from JSON; undeclared keys are skipped
 * and missing keys leave fields null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A charging station for electric vehicles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChargingStation extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("location")
    public Location location;
}
