/*
 * Jackson reads the lock's module id and secret from JSON into two string fields, and any other
 * key in the object is skipped.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Access data of an AXA bike lock.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AxaLockData extends BaseModel {

    @JsonProperty("module_id")
    public String moduleId;

    @JsonProperty("secret")
    public String secret;
}
