/*
 * Describes one trip of a carpool with its departure and arrival times, trip state, the current
 * user's participation, the ids of cancelled users, its stops and a route polyline string. Jackson
 * builds the nested CarpoolStop list in the same pass, and CREATOR restores a trip from a Parcel
 * by passing one string to fromJSON.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * One trip of a carpool.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarpoolTrip extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("departure_time")
    public Calendar departureTime;

    @JsonProperty("arrival_time")
    public Calendar arrivalTime;

    @JsonProperty("state")
    public EnumCarpoolTripState state;

    @JsonProperty("user_participation")
    public EnumCarpoolTripParticipation userParticipation;

    /**
     * Holds plain Integer ids rather than CarpoolUser objects, so resolving a user takes a lookup
     * by id.
     */
    @JsonProperty("cancelled_user_ids")
    public List<Integer> cancelledUserIds;

    @JsonProperty("stops")
    public List<CarpoolStop> stops;

    /**
     * Kept as the raw string from the JSON; no decoding happens in this class.
     */
    @JsonProperty("polyline")
    public String polyline;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<CarpoolTrip> CREATOR = new Parcelable.Creator<CarpoolTrip>() {
        @Override
        public CarpoolTrip createFromParcel(Parcel in) {
            return CarpoolTrip.fromJSON(in.readString());
        }

        public CarpoolTrip[] newArray(int size) {
            return new CarpoolTrip[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static CarpoolTrip fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Any IOException from Jackson gives null, the same result as null input.
            return getObjectMapper().readValue(data, CarpoolTrip.class);
        } catch (IOException e) {
            return null;
        }
    }
}
