/*
 * Holds one page of cars and its pagination data as Jackson reads them, skipping keys not declared
 * here.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of the cars a booking search finds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarsResponse extends BaseModel {

    @JsonProperty("cars")
    public List<Car> cars;

    @JsonProperty("pagination")
    public Pagination pagination;
}
