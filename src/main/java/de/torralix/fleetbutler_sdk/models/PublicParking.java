/*
 * Describes one parking of a public team from JSON: its id, coordinates, name, address parts and a
 * distance. All fields are boxed types or strings, so any missing key reads as null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A parking of a public team.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicParking extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("lat")
    public Float lat;

    @JsonProperty("lng")
    public Float lng;

    @JsonProperty("name")
    public String name;

    @JsonProperty("street")
    public String street;

    @JsonProperty("street_number")
    public String streetNumber;

    @JsonProperty("zipcode")
    public String zipcode;

    @JsonProperty("town")
    public String town;

    /**
     * The distance as the server sends it; nothing here computes it.
     */
    @JsonProperty("distance")
    public Float distance;
}
