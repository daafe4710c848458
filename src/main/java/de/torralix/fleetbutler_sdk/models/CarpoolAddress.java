/*
 * Holds a named place used by carpools, with its street address and coordinates; lat and lng are
 * Float, so they carry single precision and stay null when absent.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A named address of a carpool (origin, destination, stop, pickup).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarpoolAddress extends BaseModel {

    @JsonProperty("name")
    public String name;

    @JsonProperty("address")
    public String address;

    @JsonProperty("lat")
    public Float lat;

    @JsonProperty("lng")
    public Float lng;
}
