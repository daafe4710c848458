/*
 * Models the signed-in user as read from JSON by BaseModel's shared mapper, which skips unknown
 * fields. Through a Parcel the user travels as one JSON string: BaseModel.writeToParcel writes it,
 * and CREATOR reads it back through fromJSON.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.Calendar;

/**
 * The signed-in user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("first_name")
    public String firstName;

    @JsonProperty("last_name")
    public String lastName;

    @JsonProperty("email")
    public String email;

    @JsonProperty("mobile_number")
    public String mobileNumber;

    @JsonProperty("license_number")
    public String licenseNumber;

    @JsonProperty("confirmed")
    public Boolean confirmed;

    /**
     * The shared mapper writes this back as ISO 8601 text in the device's time zone, not as a
     * number.
     */
    @JsonProperty("next_license_check")
    public Calendar nextLicenseCheck;

    @JsonProperty("license_check_status")
    public EnumLicenseCheckStatus licenseCheckStatus;

    @JsonProperty("newsletter_subscription_state")
    public EnumNewsletterSubscriptionState newsletterSubscriptionState;

    @JsonProperty("customer")
    public Customer customer;

    @JsonProperty("disable_tracking")
    public Boolean disableTracking;

    @JsonProperty("calendar_url")
    public String calendarUrl;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // A null or unreadable string gives a null User rather than an exception.
            return User.fromJSON(in.readString());
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static User fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Jackson's parse and mapping errors are IOExceptions, so both malformed text and a
            // field of the wrong type end in null.
            return getObjectMapper().readValue(data, User.class);
        } catch (IOException e) {
            return null;
        }
    }
}
