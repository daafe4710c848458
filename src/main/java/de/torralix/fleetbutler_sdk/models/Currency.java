package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * An amount of money: cents, the formatted text and the currency code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Currency extends BaseModel {

    @JsonProperty("cents")
    public Integer cents;

    @JsonProperty("formatted")
    public String formatted;

    @JsonProperty("currency")
    public String currency;
}
