/*
 * Describes a coupon for sale, with its value, the amount to pay, its validity period and attached
 * legal documents. Instances are built only from JSON: directly through fromJSON, or through
 * CREATOR when Android restores one from a Parcel, since CREATOR reads a single string and passes
 * it to fromJSON. Undeclared JSON keys are skipped, and a key missing from the JSON leaves its
 * boxed or object field null.
 */
package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.List;

/**
 * A coupon offered for sale.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuyableCoupon extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("label")
    public String label;

    @JsonProperty("description")
    public String description;

    @JsonProperty("value")
    public Currency value;

    @JsonProperty("total_to_pay")
    public Currency totalToPay;

    @JsonProperty("validity_period")
    public ValidityPeriod validityPeriod;

    @JsonProperty("legal_documents")
    public List<Attachment> legalDocuments;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<BuyableCoupon> CREATOR = new Parcelable.Creator<BuyableCoupon>() {
        @Override
        public BuyableCoupon createFromParcel(Parcel in) {
            return BuyableCoupon.fromJSON(in.readString());
        }

        // Only allocates the array; every slot starts null until the caller fills it.
        public BuyableCoupon[] newArray(int size) {
            return new BuyableCoupon[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static BuyableCoupon fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // getObjectMapper is inherited from BaseModel; Jackson's parse and mapping errors
            // extend IOException, so the catch below handles them.
            return getObjectMapper().readValue(data, BuyableCoupon.class);
        } catch (IOException e) {
            return null;
        }
    }
}
