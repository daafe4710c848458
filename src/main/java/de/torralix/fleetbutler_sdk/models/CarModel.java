/*
 * Holds a model name and a name for a car, plus its nested CarManufacturer, all parsed in one
 * Jackson pass with undeclared keys skipped.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The model of a car.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarModel extends BaseModel {

    @JsonProperty("model_name")
    public String modelName;

    @JsonProperty("name")
    public String name;

    @JsonProperty("car_manufacturer")
    public CarManufacturer carManufacturer;
}
