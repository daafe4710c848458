/*
 * Holds the user's carpooling flags and bonus points together with two attached carpooling
 * documents. Instances come only from JSON, either through fromJSON or through CREATOR, which
 * reads one string from a Parcel and passes it to fromJSON. Undeclared keys are skipped, and each
 * boxed flag or number stays null when its key is missing.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * The user's carpooling settings and the carpooling documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarpoolSettings extends BaseModel {

    @JsonProperty("accepted_terms")
    public Boolean acceptedTerms;

    @JsonProperty("activated_bonus_programm")
    public Boolean activatedBonusProgramm;

    @JsonProperty("bonus_points")
    public Integer bonusPoints;

    /**
     * Both documents are Attachment objects parsed in the same pass; either is null if the JSON
     * omits it.
     */
    @JsonProperty("carpooling_privacy_policy")
    public Attachment carpoolingPrivacyPolicy;

    @JsonProperty("carpooling_general_business_terms")
    public Attachment carpoolingGeneralBusinessTerms;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<CarpoolSettings> CREATOR = new Parcelable.Creator<CarpoolSettings>() {
        @Override
        public CarpoolSettings createFromParcel(Parcel in) {
            return CarpoolSettings.fromJSON(in.readString());
        }

        public CarpoolSettings[] newArray(int size) {
            return new CarpoolSettings[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static CarpoolSettings fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Any IOException from Jackson gives null, the same result as null input.
            return getObjectMapper().readValue(data, CarpoolSettings.class);
        } catch (IOException e) {
            return null;
        }
    }
}
