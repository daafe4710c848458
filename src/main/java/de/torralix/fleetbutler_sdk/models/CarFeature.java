package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * An equipment feature of a car, with its icon.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarFeature extends BaseModel {

    @JsonProperty("name")
    public String name;

    @JsonProperty("icon")
    public Image icon;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<CarFeature> CREATOR = new Parcelable.Creator<CarFeature>() {
        @Override
        public CarFeature createFromParcel(Parcel in) {
            return CarFeature.fromJSON(in.readString());
        }

        public CarFeature[] newArray(int size) {
            return new CarFeature[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static CarFeature fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, CarFeature.class);
        } catch (IOException e) {
            return null;
        }
    }
}
