/*
 * Holds one page of coupons for sale together with its pagination data, as Jackson reads them from
 * the JSON, skipping keys not declared here.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of coupons for sale.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuyableCouponsResponse extends BaseModel {

    @JsonProperty("buyable_coupons")
    public List<BuyableCoupon> buyableCoupons;

    @JsonProperty("pagination")
    public Pagination pagination;
}
