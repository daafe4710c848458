/*
 * Wraps one page of payin sources together with its Pagination, whose current_page and total_pages
 * give the page position; missing keys leave the fields null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of payin sources.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayinSourceResponse extends BaseModel {

    @JsonProperty("payin_sources")
    public List<PayinSource> payinSources;

    @JsonProperty("pagination")
    public Pagination pagination;
}
