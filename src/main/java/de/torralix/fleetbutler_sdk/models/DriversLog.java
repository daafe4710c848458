package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A drivers log entry of a booking.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriversLog extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("incomplete")
    public Boolean incomplete;

    @JsonProperty("purpose")
    public String purpose;

    @JsonProperty("kind")
    public EnumDriversLogKind kind;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<DriversLog> CREATOR = new Parcelable.Creator<DriversLog>() {
        @Override
        public DriversLog createFromParcel(Parcel in) {
            return DriversLog.fromJSON(in.readString());
        }

        public DriversLog[] newArray(int size) {
            return new DriversLog[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static DriversLog fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, DriversLog.class);
        } catch (IOException e) {
            return null;
        }
    }
}
