/*
 * Describes one time slot of a tariff from JSON: a title, a constraints string, per-unit and
 * per-hour prices, and the km included.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A time slot of a tariff.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TariffSlot extends BaseModel {

    @JsonProperty("title")
    public String title;

    /**
     * Kept as raw text; nothing here interprets it.
     */
    @JsonProperty("constraints")
    public String constraints;

    @JsonProperty("to_pay_per_unit")
    public Currency toPayPerUnit;

    @JsonProperty("to_pay_per_hour")
    public Currency toPayPerHour;

    @JsonProperty("km_included")
    public Integer kmIncluded;
}
