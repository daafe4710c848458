package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * A URL that signs the user in on the web portal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebLoginResponse extends BaseModel {

    @JsonProperty("web_login_url")
    public String webLoginUrl;
}
