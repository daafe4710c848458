/*
 * Describes one carpool: its direction, the current user's role, seat counts, search flag,
 * weekdays, origin and destination, a sample trip, a preview trip, the listed trips, the driver,
 * members and pending users. One Jackson pass builds the nested CarpoolDays, CarpoolAddress,
 * CarpoolTrip and CarpoolUser objects, each from its own key. CREATOR and fromJSON are the two
 * ways in, and both end in the same readValue call.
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
 * A carpool with its route, days, trips and people.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Carpool extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("direction")
    public EnumCarpoolDirection direction;

    @JsonProperty("user_role")
    public EnumCarpoolUserRole userRole;

    /**
     * No relation between availableSeats and totalSeats is checked here; both are taken as sent
     * and either may be null.
     */
    @JsonProperty("available_seats")
    public Integer availableSeats;

    @JsonProperty("total_seats")
    public Integer totalSeats;

    @JsonProperty("search_activated")
    public Boolean searchActivated;

    @JsonProperty("days")
    public CarpoolDays days;

    @JsonProperty("origin_address")
    public CarpoolAddress originAddress;

    @JsonProperty("destination_address")
    public CarpoolAddress destinationAddress;

    /**
     * tripSample and tripPreview come from separate keys of the same type; each is null if its key
     * is absent.
     */
    @JsonProperty("trip_sample")
    public CarpoolTrip tripSample;

    @JsonProperty("trip_preview")
    public CarpoolTrip tripPreview;

    @JsonProperty("trips")
    public List<CarpoolTrip> trips;

    @JsonProperty("driver")
    public CarpoolUser driver;

    @JsonProperty("members")
    public List<CarpoolUser> members;

    @JsonProperty("pending_users")
    public List<CarpoolUser> pendingUsers;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Carpool> CREATOR = new Parcelable.Creator<Carpool>() {
        @Override
        public Carpool createFromParcel(Parcel in) {
            // A null string from the parcel makes this return null rather than throw.
            return Carpool.fromJSON(in.readString());
        }

        public Carpool[] newArray(int size) {
            return new Carpool[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Carpool fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Carpool.class);
        } catch (IOException e) {
            return null;
        }
    }
}
