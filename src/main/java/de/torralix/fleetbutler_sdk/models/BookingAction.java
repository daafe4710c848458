package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * An action the user can run on a booking (e.g. open a garage gate).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingAction extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("enforce_qr_code")
    public Boolean enforceQrCode;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<BookingAction> CREATOR = new Parcelable.Creator<BookingAction>() {
        @Override
        public BookingAction createFromParcel(Parcel in) {
            return BookingAction.fromJSON(in.readString());
        }

        public BookingAction[] newArray(int size) {
            return new BookingAction[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static BookingAction fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, BookingAction.class);
        } catch (IOException e) {
            return null;
        }
    }
}
