/*
 * Holds an access token with its validity window, from and until as Calendar values, plus uuid,
 * token and session key strings; nothing here checks that from precedes until or that any field is
 * set.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.Calendar;

/**
 * A time-limited CloudBoxx access token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudBoxxToken extends BaseModel {

    @JsonProperty("from")
    public Calendar from;

    @JsonProperty("until")
    public Calendar until;

    @JsonProperty("uuid")
    public String uuid;

    @JsonProperty("token")
    public String token;

    @JsonProperty("session_key")
    public String sessionKey;
}
