/*
 * Holds one page of charging stations and its pagination data; the list keeps exactly the order of
 * the JSON array, as nothing here sorts it.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of charging stations, nearest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChargingStationsResponse extends BaseModel {

    @JsonProperty("charging_stations")
    public List<ChargingStation> chargingStations;

    @JsonProperty("pagination")
    public Pagination pagination;
}
