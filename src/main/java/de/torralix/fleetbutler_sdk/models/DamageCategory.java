package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * A part of the vehicle (outside, inside...) with its damage locations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DamageCategory extends BaseModel {

    @JsonProperty("name")
    public String name;

    @JsonProperty("image")
    public Image image;

    @JsonProperty("locations")
    public List<DamageLocation> locations;
}
