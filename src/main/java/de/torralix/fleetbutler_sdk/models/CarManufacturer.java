/*
 * Holds the name of a car maker; CarModel nests it under the car_manufacturer key.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The maker of a car model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarManufacturer extends BaseModel {

    @JsonProperty("name")
    public String name;
}
