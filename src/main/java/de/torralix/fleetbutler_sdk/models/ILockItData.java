package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Access data of an I-Lock-It bike lock (found by its name).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ILockItData extends BaseModel {

    @JsonProperty("device_identifier")
    public String deviceIdentifier;
}
