/*
 * Models a team the user belongs to, read from JSON with a nested Image, Provider, Referral,
 * CostCenter list and TeamFeatures. To pass through a Parcel, createFromParcel reads one string
 * and fromJSON parses it with the inherited object mapper. It returns null when the string is null
 * or when Jackson throws an IOException.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.List;

/**
 * A team (sharing offer) the user belongs to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Team extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("image")
    public Image image;

    @JsonProperty("provider")
    public Provider provider;

    /**
     * Stored as the server sends it; this class does nothing further with it.
     */
    @JsonProperty("etag")
    public String etag;

    @JsonProperty("referral_message")
    public String referralMessage;

    @JsonProperty("referral")
    public Referral referral;

    @JsonProperty("license_check_info")
    public String licenseCheckInfo;

    @JsonProperty("cost_centers")
    public List<CostCenter> costCenters;

    @JsonProperty("features")
    public TeamFeatures features;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            // Reads a single string, so the writing side must put the whole team in as JSON; a
            // null string or bad JSON yields null.
            return Team.fromJSON(in.readString());
        }

        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Team fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Team.class);
        } catch (IOException e) {
            return null;
        }
    }
}
