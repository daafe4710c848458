/*
 * Describes a person in a carpool with id, name, phone, role, a one-time-trip flag, a message, a
 * location and a trip preview. Instances come only from JSON through fromJSON, which CREATOR also
 * calls with the single string it reads from a Parcel. Undeclared keys are skipped and missing
 * keys leave fields null.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A driver, member or applicant of a carpool.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarpoolUser extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("phone")
    public String phone;

    @JsonProperty("user_role")
    public EnumCarpoolUserRole userRole;

    @JsonProperty("is_one_time_trip")
    public Boolean isOneTimeTrip;

    @JsonProperty("message")
    public String message;

    @JsonProperty("location")
    public CarpoolAddress location;

    /**
     * Nests a CarpoolTrip whose stops point back to CarpoolUser objects, so deeply nested JSON
     * yields a deep object graph from one parse.
     */
    @JsonProperty("trip_preview")
    public CarpoolTrip tripPreview;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<CarpoolUser> CREATOR = new Parcelable.Creator<CarpoolUser>() {
        @Override
        public CarpoolUser createFromParcel(Parcel in) {
            return CarpoolUser.fromJSON(in.readString());
        }

        public CarpoolUser[] newArray(int size) {
            return new CarpoolUser[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static CarpoolUser fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Any IOException from Jackson gives null, the same result as null input.
            return getObjectMapper().readValue(data, CarpoolUser.class);
        } catch (IOException e) {
            return null;
        }
    }
}
