/*
 * Holds one page of wallet coupons and its pagination data as Jackson reads them, skipping keys
 * not declared here.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of the coupons in the wallet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouponsResponse extends BaseModel {

    @JsonProperty("coupons")
    public List<Coupon> coupons;

    @JsonProperty("pagination")
    public Pagination pagination;
}
