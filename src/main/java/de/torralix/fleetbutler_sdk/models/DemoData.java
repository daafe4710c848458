/*
 * Jackson fills a demo vehicle's access data from the JSON keys demo_url and pin into two public
 * strings, skipping any other keys.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Access data of a demo vehicle.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DemoData extends BaseModel {

    @JsonProperty("demo_url")
    public String demoUrl;

    @JsonProperty("pin")
    public String pin;
}
