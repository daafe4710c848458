/*
 * Holds a snapshot of vehicle state: lock, immobilizer and handbrake positions, on/off switches,
 * doors, key fob and two card slots, fuel, mileage, speed, lock battery level, position and update
 * time. It has no Parcelable CREATOR, so fromJSON is its only way in from a string.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.Calendar;

/**
 * The state of a vehicle as read over Bluetooth or from the server; replayed to the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarState extends BaseModel {

    @JsonProperty("central_lock")
    public EnumLockState centralLock;

    @JsonProperty("immobilizer")
    public EnumLockState immobilizer;

    @JsonProperty("handbrake")
    public EnumLockState handbrake;

    @JsonProperty("ev_charging")
    public EnumOnOffState evCharging;

    @JsonProperty("ignition")
    public EnumOnOffState ignition;

    @JsonProperty("lights")
    public EnumOnOffState lights;

    @JsonProperty("doors")
    public EnumClosedOpenState doors;

    @JsonProperty("keyfob")
    public EnumInOutState keyfob;

    @JsonProperty("card1")
    public EnumInOutState card1;

    @JsonProperty("card2")
    public EnumInOutState card2;

    /**
     * Boxed numbers let a missing reading stay null instead of reading as zero.
     */
    @JsonProperty("fuel")
    public Integer fuel;

    @JsonProperty("mileage")
    public Float mileage;

    @JsonProperty("speed")
    public Integer speed;

    @JsonProperty("lock_battery_level")
    public Integer lockBatteryLevel;

    @JsonProperty("location")
    public Location location;

    @JsonProperty("updated_at")
    public Calendar updatedAt;

    /**
     * Returns null for null input and for any parse failure.
     */
    public static CarState fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Any IOException, including Jackson's parse and mapping errors, gives null, so a
            // caller cannot tell malformed JSON from null input.
            return getObjectMapper().readValue(data, CarState.class);
        } catch (IOException e) {
            return null;
        }
    }
}
