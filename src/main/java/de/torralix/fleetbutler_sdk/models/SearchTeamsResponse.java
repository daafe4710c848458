/*
 * Holds one page of PublicTeam results with its Pagination, read from the teams and pagination
 * keys; either may be null when absent.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of public teams.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchTeamsResponse extends BaseModel {

    @JsonProperty("teams")
    public List<PublicTeam> teams;

    @JsonProperty("pagination")
    public Pagination pagination;
}
