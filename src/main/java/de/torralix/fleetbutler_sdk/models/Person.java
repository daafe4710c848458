/*
 * Holds a person's numeric id and full name from JSON; id is a boxed Integer, so an absent id is
 * null, not zero.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A member or organizer of a family.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Person extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("full_name")
    public String fullName;
}
