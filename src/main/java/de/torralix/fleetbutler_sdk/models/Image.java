/*
 * Holds the three URLs of one image as Jackson reads them from JSON; unknown keys are skipped and
 * any absent key leaves its field null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * An image in three sizes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image extends BaseModel {

    @JsonProperty("url")
    public String url;

    @JsonProperty("medium_url")
    public String mediumUrl;

    @JsonProperty("thumb_url")
    public String thumbUrl;
}
