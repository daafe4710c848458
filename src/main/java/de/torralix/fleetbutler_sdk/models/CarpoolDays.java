/*
 * Marks which weekdays a carpool runs, with one boxed Boolean per day from Monday to Sunday.
 * Jackson sets each from its lowercase day key; a day missing from the JSON stays null, so null,
 * false and true are three distinct states.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The weekdays a carpool drives.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarpoolDays extends BaseModel {

    @JsonProperty("monday")
    public Boolean monday;

    @JsonProperty("tuesday")
    public Boolean tuesday;

    @JsonProperty("wednesday")
    public Boolean wednesday;

    @JsonProperty("thursday")
    public Boolean thursday;

    @JsonProperty("friday")
    public Boolean friday;

    @JsonProperty("saturday")
    public Boolean saturday;

    @JsonProperty("sunday")
    public Boolean sunday;
}
