package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.List;

/**
 * A place on the vehicle where damages are recorded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DamageLocation extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("damages")
    public List<Damage> damages;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<DamageLocation> CREATOR = new Parcelable.Creator<DamageLocation>() {
        @Override
        public DamageLocation createFromParcel(Parcel in) {
            return DamageLocation.fromJSON(in.readString());
        }

        public DamageLocation[] newArray(int size) {
            return new DamageLocation[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static DamageLocation fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, DamageLocation.class);
        } catch (IOException e) {
            return null;
        }
    }
}
