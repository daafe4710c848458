/*
 * Jackson builds a booking from the server's JSON by key name, nesting car, state, pricing and
 * requirement models, and it skips unknown keys. The static fromJSON turns null input or a read
 * error into null. CREATOR rebuilds a booking by handing the parcel's single string to fromJSON,
 * so a parcel holding anything but valid JSON yields null.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * A booking of a car for a time window, with everything the booking screens show.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Booking extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("team_id")
    public Integer teamId;

    @JsonProperty("state")
    public EnumBookingState state;

    @JsonProperty("from")
    public Calendar from;

    @JsonProperty("until")
    public Calendar until;

    @JsonProperty("startable_at")
    public Calendar startableAt;

    @JsonProperty("confirmation_id")
    public String confirmationId;

    @JsonProperty("car")
    public Car car;

    @JsonProperty("car_state")
    public CarState carState;

    @JsonProperty("device_data")
    public DeviceData deviceData;

    @JsonProperty("pricing")
    public Pricing pricing;

    /**
     * Same Pricing type as pricing, but filled from its own key, so the two objects can differ.
     */
    @JsonProperty("real_time_pricing")
    public Pricing realTimePricing;

    /**
     * Boxed Float so an absent mileage stays null instead of 0.
     */
    @JsonProperty("start_mileage")
    public Float startMileage;

    @JsonProperty("is_private")
    public Boolean isPrivate;

    @JsonProperty("cost_center")
    public CostCenter costCenter;

    @JsonProperty("customer_reference")
    public String customerReference;

    @JsonProperty("calendar_url")
    public String calendarUrl;

    @JsonProperty("return_requirements")
    public ReturnRequirements returnRequirements;

    /**
     * Kept as raw strings, unlike most enum-like fields here.
     */
    @JsonProperty("missing_return_requirements")
    public List<String> missingReturnRequirements;

    @JsonProperty("booked_extras")
    public List<BookableExtra> bookedExtras;

    @JsonProperty("booking_actions")
    public List<BookingAction> bookingActions;

    @JsonProperty("notifications")
    public List<BookingNotification> notifications;

    @JsonProperty("drivers_log_active")
    public Boolean driversLogActive;

    /**
     * Boxed, so null means the key was missing, not a count of zero.
     */
    @JsonProperty("incomplete_drivers_log_count")
    public Integer incompleteDriversLogCount;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            return Booking.fromJSON(in.readString());
        }

        // Returns an array of size nulls and creates no bookings.
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Booking fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Jackson's parse and mapping exceptions are IOExceptions, so a malformed body or a
            // wrong value type for a field also lands in the catch below.
            return getObjectMapper().readValue(data, Booking.class);
        } catch (IOException e) {
            return null;
        }
    }
}
