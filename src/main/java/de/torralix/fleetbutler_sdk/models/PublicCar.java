package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A car of a public team, shown with its lowest price.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicCar extends BaseModel {

    @JsonProperty("minimum_pricing")
    public Pricing minimumPricing;
}
