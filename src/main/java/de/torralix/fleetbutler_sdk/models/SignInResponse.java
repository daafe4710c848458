package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * The answer of a sign-in: the token and the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignInResponse extends BaseModel {

    @JsonProperty("token")
    public String token;

    @JsonProperty("user")
    public User user;
}
