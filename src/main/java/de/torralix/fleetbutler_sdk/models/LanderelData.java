/*
 * Carries the three strings a Landerel box needs, filled by Jackson from the snake_case keys;
 * unknown keys are ignored and absent ones stay null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Access data of a car with a Landerel box.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LanderelData extends BaseModel {

    @JsonProperty("application_secret")
    public String applicationSecret;

    @JsonProperty("user_id")
    public String userId;

    @JsonProperty("reservation_id")
    public String reservationId;
}
