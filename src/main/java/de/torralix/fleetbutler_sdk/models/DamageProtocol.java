package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.List;

/**
 * The damages of a booking's vehicle, by category and location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DamageProtocol extends BaseModel {

    @JsonProperty("categories")
    public List<DamageCategory> categories;

    /** The damages reported without a location, as the older flow without categories reports them. */
    @JsonProperty("damages")
    public List<Damage> damages;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<DamageProtocol> CREATOR = new Parcelable.Creator<DamageProtocol>() {
        @Override
        public DamageProtocol createFromParcel(Parcel in) {
            return DamageProtocol.fromJSON(in.readString());
        }

        public DamageProtocol[] newArray(int size) {
            return new DamageProtocol[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static DamageProtocol fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, DamageProtocol.class);
        } catch (IOException e) {
            return null;
        }
    }
}
