/*
 * Holds a booking price from JSON as Currency amounts and distance figures, along with a list of
 * PricingSlot lines and a Coupon. Nothing is computed here; every value comes from the server as
 * sent.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * The price of a booking and its parts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pricing extends BaseModel {

    @JsonProperty("total_to_pay")
    public Currency totalToPay;

    @JsonProperty("to_pay_per_km")
    public Currency toPayPerKm;

    @JsonProperty("base_fee")
    public Currency baseFee;

    @JsonProperty("km_charge")
    public Currency kmCharge;

    @JsonProperty("minimal_value_adjustment_charge")
    public Currency minimalValueAdjustmentCharge;

    @JsonProperty("km_to_charge")
    public Integer kmToCharge;

    @JsonProperty("km")
    public Float km;

    /**
     * Per-slot breakdown lines; each PricingSlot carries its own count and total.
     */
    @JsonProperty("details")
    public List<PricingSlot> details;

    @JsonProperty("coupon")
    public Coupon coupon;
}
