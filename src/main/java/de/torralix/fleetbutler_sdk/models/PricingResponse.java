/*
 * Wraps a single Pricing under the pricing key; if the key is absent or null, pricing stays null
 * and callers must check it.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The answer of a price request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PricingResponse extends BaseModel {

    @JsonProperty("pricing")
    public Pricing pricing;
}
