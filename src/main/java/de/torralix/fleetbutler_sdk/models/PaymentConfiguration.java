/*
 * Carries a single href read from JSON; it has the same shape as Link but is a separate type, and
 * unknown keys are ignored.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The link to the payment settings page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentConfiguration extends BaseModel {

    @JsonProperty("href")
    public String href;
}
