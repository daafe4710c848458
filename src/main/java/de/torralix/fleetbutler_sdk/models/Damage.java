package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.List;

/**
 * A damage of a vehicle, with its photos.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Damage extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("kind")
    public EnumDamageKind kind;

    @JsonProperty("description")
    public String description;

    @JsonProperty("location_id")
    public Integer locationId;

    @JsonProperty("images")
    public List<Image> images;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Damage> CREATOR = new Parcelable.Creator<Damage>() {
        @Override
        public Damage createFromParcel(Parcel in) {
            return Damage.fromJSON(in.readString());
        }

        public Damage[] newArray(int size) {
            return new Damage[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Damage fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Damage.class);
        } catch (IOException e) {
            return null;
        }
    }
}
