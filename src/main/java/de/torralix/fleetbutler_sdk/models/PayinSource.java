/*
 * Models one payment source read from JSON, with an availability enum and a free-text reason.
 * CREATOR and fromJSON let it travel through a Parcel as one JSON string: createFromParcel reads
 * that string and fromJSON parses it, turning null or unparseable input into null.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A means of payment of the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayinSource extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("primary")
    public Boolean primary;

    /**
     * Parsed by EnumPayinSourceAvailability.fromStringValue, so an unknown string logs a warning
     * and leaves this field null.
     */
    @JsonProperty("availability")
    public EnumPayinSourceAvailability availability;

    @JsonProperty("reason_for_unavailability")
    public String reasonForUnavailability;

    @JsonProperty("owner_name")
    public String ownerName;

    /**
     * A plain string, not an enum, so any kind value the server sends is kept as it is.
     */
    @JsonProperty("kind")
    public String kind;

    @JsonProperty("title")
    public String title;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<PayinSource> CREATOR = new Parcelable.Creator<PayinSource>() {
        @Override
        public PayinSource createFromParcel(Parcel in) {
            return PayinSource.fromJSON(in.readString());
        }

        public PayinSource[] newArray(int size) {
            return new PayinSource[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static PayinSource fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, PayinSource.class);
        } catch (IOException e) {
            return null;
        }
    }
}
