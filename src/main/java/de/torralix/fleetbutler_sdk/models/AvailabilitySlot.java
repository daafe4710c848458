package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.Calendar;

/**
 * A time window of a booking's car; a null until means open-ended.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailabilitySlot extends BaseModel {

    @JsonProperty("from")
    public Calendar from;

    @JsonProperty("until")
    public Calendar until;

    @JsonProperty("available")
    public Boolean available;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<AvailabilitySlot> CREATOR = new Parcelable.Creator<AvailabilitySlot>() {
        @Override
        public AvailabilitySlot createFromParcel(Parcel in) {
            return AvailabilitySlot.fromJSON(in.readString());
        }

        public AvailabilitySlot[] newArray(int size) {
            return new AvailabilitySlot[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static AvailabilitySlot fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, AvailabilitySlot.class);
        } catch (IOException e) {
            return null;
        }
    }
}
