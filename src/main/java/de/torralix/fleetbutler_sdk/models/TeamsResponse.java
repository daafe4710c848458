/*
 * Holds the teams listed for the user, the paging data that came with them and the team the server
 * suggests, read from JSON by BaseModel's shared mapper, which skips unknown fields.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * The user's teams and the team the server suggests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamsResponse extends BaseModel {

    @JsonProperty("teams")
    public List<Team> teams;

    @JsonProperty("pagination")
    public Pagination pagination;

    @JsonProperty("suggested_team")
    public Team suggestedTeam;
}
