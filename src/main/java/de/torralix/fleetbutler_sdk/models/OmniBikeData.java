/*
 * Holds the MAC address and the secret string of an Omni lock as read from JSON; unknown keys are
 * skipped and missing ones stay null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Access data of an Omni bike lock.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OmniBikeData extends BaseModel {

    @JsonProperty("mac_address")
    public String macAddress;

    @JsonProperty("secret")
    public String secret;
}
