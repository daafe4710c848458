/*
 * Holds one latitude and longitude pair read from JSON; both are boxed Floats, so a missing
 * coordinate is null, not zero.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A plain position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LatLng extends BaseModel {

    @JsonProperty("lat")
    public Float lat;

    @JsonProperty("lng")
    public Float lng;
}
