package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * How long a bought coupon stays valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidityPeriod extends BaseModel {

    @JsonProperty("formatted")
    public String formatted;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<ValidityPeriod> CREATOR = new Parcelable.Creator<ValidityPeriod>() {
        @Override
        public ValidityPeriod createFromParcel(Parcel in) {
            return ValidityPeriod.fromJSON(in.readString());
        }

        public ValidityPeriod[] newArray(int size) {
            return new ValidityPeriod[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static ValidityPeriod fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, ValidityPeriod.class);
        } catch (IOException e) {
            return null;
        }
    }
}
