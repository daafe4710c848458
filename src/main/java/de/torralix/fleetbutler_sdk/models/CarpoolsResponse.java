/*
 * Holds one page of carpools and its pagination data as Jackson reads them, skipping keys not
 * declared here.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of carpools.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarpoolsResponse extends BaseModel {

    @JsonProperty("carpools")
    public List<Carpool> carpools;

    @JsonProperty("pagination")
    public Pagination pagination;
}
