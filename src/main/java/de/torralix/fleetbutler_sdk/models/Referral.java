/*
 * Holds a team's referral reward as a Currency and the text to share; both come straight from JSON
 * and stay null if missing.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The friends referral offer of a team.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Referral extends BaseModel {

    @JsonProperty("campaign_value")
    public Currency campaignValue;

    @JsonProperty("sharing_text")
    public String sharingText;
}
