/*
 * Jackson maps one page of drivers' logs and its pagination data. It builds list entries directly
 * rather than through DriversLog.fromJSON, so one malformed entry fails the whole page instead of
 * becoming null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of a booking's drivers' logs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriversLogsResponse extends BaseModel {

    @JsonProperty("drivers_logs")
    public List<DriversLog> driversLogs;

    @JsonProperty("pagination")
    public Pagination pagination;
}
