package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A return area of a booking; its center carries the position and the return description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Area extends BaseModel {

    @JsonProperty("center")
    public Location center;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel in) {
            return Area.fromJSON(in.readString());
        }

        public Area[] newArray(int size) {
            return new Area[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Area fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Area.class);
        } catch (IOException e) {
            return null;
        }
    }
}
