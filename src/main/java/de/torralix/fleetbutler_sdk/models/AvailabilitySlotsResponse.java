/*
 * Jackson maps the availability answer from JSON into a slot list plus paging data; keys other
 * than these two are ignored rather than failing the parse.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of a car's free and booked time slots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailabilitySlotsResponse extends BaseModel {

    @JsonProperty("availability_slots")
    public List<AvailabilitySlot> availabilitySlots;

    @JsonProperty("pagination")
    public Pagination pagination;
}
