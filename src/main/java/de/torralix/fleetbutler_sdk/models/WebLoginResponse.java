package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A URL that signs the user in on the web portal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebLoginResponse extends BaseModel {

    @JsonProperty("web_login_url")
    public String webLoginUrl;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<WebLoginResponse> CREATOR = new Parcelable.Creator<WebLoginResponse>() {
        @Override
        public WebLoginResponse createFromParcel(Parcel in) {
            return WebLoginResponse.fromJSON(in.readString());
        }

        public WebLoginResponse[] newArray(int size) {
            return new WebLoginResponse[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static WebLoginResponse fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, WebLoginResponse.class);
        } catch (IOException e) {
            return null;
        }
    }
}
