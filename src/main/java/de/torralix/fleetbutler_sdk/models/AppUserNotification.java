package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A notification for the user, possibly tied to a team, car or booking action.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppUserNotification extends BaseModel {

    @JsonProperty("name")
    public EnumAppUserNotificationName name;

    @JsonProperty("title")
    public String title;

    @JsonProperty("message")
    public String message;

    @JsonProperty("url")
    public String url;

    @JsonProperty("team_id")
    public Integer teamId;

    @JsonProperty("car_id")
    public Integer carId;

    @JsonProperty("booking_action")
    public BookingAction bookingAction;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<AppUserNotification> CREATOR = new Parcelable.Creator<AppUserNotification>() {
        @Override
        public AppUserNotification createFromParcel(Parcel in) {
            return AppUserNotification.fromJSON(in.readString());
        }

        public AppUserNotification[] newArray(int size) {
            return new AppUserNotification[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static AppUserNotification fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, AppUserNotification.class);
        } catch (IOException e) {
            return null;
        }
    }
}
