package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Access data of a car with an OTA keys box.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OTAKeysCSMData extends BaseModel {

    @JsonProperty("key_id")
    public String keyId;

    @JsonProperty("sdk_device_token")
    public String sdkDeviceToken;
}
