package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * One line of a price: units of a tariff slot and their total.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PricingSlot extends BaseModel {

    @JsonProperty("title")
    public String title;

    @JsonProperty("count")
    public Integer count;

    @JsonProperty("to_pay_per_unit")
    public Currency toPayPerUnit;

    @JsonProperty("total")
    public Currency total;

    @JsonProperty("km_included_per_unit")
    public Integer kmIncludedPerUnit;
}
