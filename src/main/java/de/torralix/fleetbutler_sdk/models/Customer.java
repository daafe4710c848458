/*
 * Holds a user's billing address split into street, house number, postal code, town, country and
 * an addition, plus email, birthday and two payment flags; undeclared keys are skipped.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.Date;

/**
 * The billing data of a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer extends BaseModel {

    @JsonProperty("email")
    public String email;

    @JsonProperty("street_without_house_number")
    public String streetWithoutHouseNumber;

    @JsonProperty("house_number")
    public String houseNumber;

    @JsonProperty("postal_code")
    public String postalCode;

    @JsonProperty("town_without_postal_code")
    public String townWithoutPostalCode;

    @JsonProperty("country")
    public String country;

    @JsonProperty("address_addition")
    public String addressAddition;

    /**
     * Uses java.util.Date rather than the Calendar type other date fields in these models use, so
     * its parsing follows the mapper's Date handling.
     */
    @JsonProperty("birthday")
    public Date birthday;

    @JsonProperty("payment_configured")
    public Boolean paymentConfigured;

    @JsonProperty("payments_configurable")
    public Boolean paymentsConfigurable;
}
