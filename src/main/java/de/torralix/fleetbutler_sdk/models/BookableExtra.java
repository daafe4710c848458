package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * An extra (child seat, ...) that can be booked with a car, with its tariff.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookableExtra extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("description")
    public String description;

    @JsonProperty("optional_out")
    public Boolean optionalOut;

    @JsonProperty("tariff")
    public Tariff tariff;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<BookableExtra> CREATOR = new Parcelable.Creator<BookableExtra>() {
        @Override
        public BookableExtra createFromParcel(Parcel in) {
            return BookableExtra.fromJSON(in.readString());
        }

        public BookableExtra[] newArray(int size) {
            return new BookableExtra[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static BookableExtra fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, BookableExtra.class);
        } catch (IOException e) {
            return null;
        }
    }
}
