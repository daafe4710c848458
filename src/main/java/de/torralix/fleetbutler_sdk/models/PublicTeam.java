/*
 * Describes a team as public search results show it, read from JSON with unknown keys ignored. It
 * nests an Image, Currency fees, and lists of PublicParking and PublicCar, which Jackson builds
 * from the nested arrays.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * A sharing offer (team) as shown to anybody searching.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicTeam extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    /**
     * The color is kept as a raw string; no parsing happens here.
     */
    @JsonProperty("color")
    public String color;

    @JsonProperty("image")
    public Image image;

    @JsonProperty("number_of_cars_label")
    public String numberOfCarsLabel;

    @JsonProperty("signup_url")
    public String signupUrl;

    @JsonProperty("minimum_age_insurance_requirement")
    public Integer minimumAgeInsuranceRequirement;

    @JsonProperty("signup_fee")
    public Currency signupFee;

    @JsonProperty("subscription_costs")
    public Currency subscriptionCosts;

    @JsonProperty("parkings")
    public List<PublicParking> parkings;

    @JsonProperty("cars")
    public List<PublicCar> cars;
}
