package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * How long a bought coupon stays valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidityPeriod extends BaseModel {

    @JsonProperty("formatted")
    public String formatted;
}
