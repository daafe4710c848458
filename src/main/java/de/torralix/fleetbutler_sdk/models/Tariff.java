package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * A tariff: base fee, minimal charge, price per km and its time slots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tariff extends BaseModel {

    @JsonProperty("minimal_charge_value")
    public Currency minimalChargeValue;

    @JsonProperty("base_fee")
    public Currency baseFee;

    @JsonProperty("to_pay_per_km")
    public Currency toPayPerKm;

    @JsonProperty("tariff_slots")
    public List<TariffSlot> tariffSlots;
}
