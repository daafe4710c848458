/*
 * Wraps a single href string read from JSON; unknown keys are skipped and a missing href stays
 * null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A link to open.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link extends BaseModel {

    @JsonProperty("href")
    public String href;
}
