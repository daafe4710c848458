package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A notice shown on a booking.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingNotification extends BaseModel {

    @JsonProperty("message")
    public String message;

    @JsonProperty("severity")
    public EnumBookingNotificationSeverity severity;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<BookingNotification> CREATOR = new Parcelable.Creator<BookingNotification>() {
        @Override
        public BookingNotification createFromParcel(Parcel in) {
            return BookingNotification.fromJSON(in.readString());
        }

        public BookingNotification[] newArray(int size) {
            return new BookingNotification[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static BookingNotification fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, BookingNotification.class);
        } catch (IOException e) {
            return null;
        }
    }
}
