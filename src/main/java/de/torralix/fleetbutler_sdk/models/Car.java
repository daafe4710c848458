/*
 * Models a vehicle as delivered in JSON: identity, model and image, fuel and charging state,
 * position and parking hint, equipment, insurances and legal documents, booking permissions,
 * pricing, bookable extras and availability. Jackson fills each public field from the snake_case
 * key in its JsonProperty, skips undeclared keys, and builds nested types such as CarModel,
 * Location and Pricing in the same pass. fromJSON is the single parsing entry point, and CREATOR
 * sends Parcel restores through it by reading one string.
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
 * A vehicle with its equipment, booking rules, position and pricing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Car extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("label")
    public String label;

    @JsonProperty("license")
    public String license;

    @JsonProperty("image")
    public Image image;

    @JsonProperty("vehicle_type")
    public EnumVehicleType vehicleType;

    @JsonProperty("car_model")
    public CarModel carModel;

    @JsonProperty("fuel_type")
    public EnumFuelType fuelType;

    @JsonProperty("fuel")
    public Integer fuel;

    @JsonProperty("ev_charging")
    public EnumOnOffState evCharging;

    @JsonProperty("has_fuel_charge_card")
    public Boolean hasFuelChargeCard;

    @JsonProperty("location")
    public Location location;

    @JsonProperty("current_parking_hint")
    public String currentParkingHint;

    @JsonProperty("distance")
    public Float distance;

    @JsonProperty("car_features")
    public List<CarFeature> carFeatures;

    @JsonProperty("insurances")
    public List<Insurance> insurances;

    @JsonProperty("legal_documents")
    public List<Attachment> legalDocuments;

    /**
     * Each slot is read independently from its own key, so either may be null while the other is
     * set.
     */
    @JsonProperty("rfid_slot1")
    public RfidSlot rfidSlot1;

    @JsonProperty("rfid_slot2")
    public RfidSlot rfidSlot2;

    @JsonProperty("minimum_age_insurance_requirement")
    public Integer minimumAgeInsuranceRequirement;

    /**
     * Both flags are boxed Booleans, so a missing key gives null rather than false, and null,
     * false and true are three distinct states.
     */
    @JsonProperty("private_bookings_allowed")
    public Boolean privateBookingsAllowed;

    @JsonProperty("commercial_bookings_allowed")
    public Boolean commercialBookingsAllowed;

    @JsonProperty("requires_terms_acceptance")
    public Boolean requiresTermsAcceptance;

    @JsonProperty("pricing")
    public Pricing pricing;

    @JsonProperty("bookable_extras")
    public List<BookableExtra> bookableExtras;

    @JsonProperty("available")
    public Boolean available;

    @JsonProperty("available_from")
    public Calendar availableFrom;

    @JsonProperty("exchange_type")
    public EnumExchangeType exchangeType;

    @JsonProperty("vehicle_usage_instructions_url")
    public String vehicleUsageInstructionsUrl;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return Car.fromJSON(in.readString());
        }

        // Only allocates the array; each slot starts null.
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Car fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Any IOException, including Jackson's parse and mapping errors, gives null, so a
            // caller cannot tell malformed JSON from null input.
            return getObjectMapper().readValue(data, Car.class);
        } catch (IOException e) {
            return null;
        }
    }
}
