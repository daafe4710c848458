/*
 * Describes a coupon the user holds: its code, label and description, three Currency amounts for
 * the value, what is left and what was lost, an expiry time and an auto-apply flag. Instances come
 * only from JSON, through fromJSON or through CREATOR, which reads one string from a Parcel and
 * passes it to fromJSON.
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
 * A coupon in the user's wallet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Coupon extends BaseModel {

    @JsonProperty("code")
    public String code;

    @JsonProperty("label")
    public String label;

    @JsonProperty("description")
    public String description;

    @JsonProperty("value")
    public Currency value;

    @JsonProperty("leftover_value")
    public Currency leftoverValue;

    @JsonProperty("lost_value")
    public Currency lostValue;

    @JsonProperty("valid_until")
    public Calendar validUntil;

    /**
     * Boxed, so a missing key stays null rather than false.
     */
    @JsonProperty("auto_apply")
    public Boolean autoApply;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return Coupon.fromJSON(in.readString());
        }

        // Only allocates the array; each slot starts null.
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Coupon fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Any IOException from Jackson gives null, so a caller cannot tell malformed JSON from
            // null input.
            return getObjectMapper().readValue(data, Coupon.class);
        } catch (IOException e) {
            return null;
        }
    }
}
