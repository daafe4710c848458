/*
 * Maps one page of a bookings list response onto two public fields, the bookings and their
 * pagination data; JSON keys not declared here are skipped and absent keys leave a field null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of bookings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingsResponse extends BaseModel {

    @JsonProperty("bookings")
    public List<Booking> bookings;

    @JsonProperty("pagination")
    public Pagination pagination;
}
