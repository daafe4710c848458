/*
 * Holds one stop of a carpool trip: where it is, as a CarpoolAddress, when it is reached, and
 * which CarpoolUser it belongs to.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.Calendar;

/**
 * A stop of a carpool trip.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarpoolStop extends BaseModel {

    @JsonProperty("location")
    public CarpoolAddress location;

    @JsonProperty("arrival_time")
    public Calendar arrivalTime;

    @JsonProperty("user")
    public CarpoolUser user;
}
