package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * An insurance of a car with its deductible and conditions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Insurance extends BaseModel implements IBookingInsuranceModel {

    @JsonProperty("kind")
    public EnumInsuranceKind kind;

    @JsonProperty("deductible_value")
    public Currency deductibleValue;

    @JsonProperty("attachment")
    public Attachment attachment;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Insurance> CREATOR = new Parcelable.Creator<Insurance>() {
        @Override
        public Insurance createFromParcel(Parcel in) {
            return Insurance.fromJSON(in.readString());
        }

        public Insurance[] newArray(int size) {
            return new Insurance[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Insurance fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Insurance.class);
        } catch (IOException e) {
            return null;
        }
    }
}
