package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.List;

/**
 * What must hold before a booking can be ended.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnRequirements extends BaseModel {

    @JsonProperty("areas")
    public List<Area> areas;

    @JsonProperty("must_be_charging")
    public Boolean mustBeCharging;

    @JsonProperty("fuel")
    public Integer fuel;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<ReturnRequirements> CREATOR = new Parcelable.Creator<ReturnRequirements>() {
        @Override
        public ReturnRequirements createFromParcel(Parcel in) {
            return ReturnRequirements.fromJSON(in.readString());
        }

        public ReturnRequirements[] newArray(int size) {
            return new ReturnRequirements[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static ReturnRequirements fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, ReturnRequirements.class);
        } catch (IOException e) {
            return null;
        }
    }
}
