package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The position of a page in a paged list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pagination extends BaseModel {

    @JsonProperty("current_page")
    public Integer currentPage;

    @JsonProperty("total_pages")
    public Integer totalPages;
}
