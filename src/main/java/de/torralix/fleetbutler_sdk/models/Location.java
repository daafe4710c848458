/*
 * Describes a place read from JSON: a point, a name and a kind, area fields (center, radius,
 * polygon), a separate navigation point, pickup and return texts, and an address. Unknown keys are
 * ignored, and every field is boxed or a reference, so missing keys leave nulls. CREATOR and
 * fromJSON work as a pair: a parcel carries the location as one JSON string, which fromJSON
 * parses.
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
 * A position with its name, area and navigation point.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location extends BaseModel {

    @JsonProperty("lat")
    public Float lat;

    @JsonProperty("lng")
    public Float lng;

    @JsonProperty("name")
    public String name;

    @JsonProperty("kind")
    public EnumLocationKind kind;

    @JsonProperty("center_lat")
    public Float centerLat;

    @JsonProperty("center_lng")
    public Float centerLng;

    @JsonProperty("radius")
    public Float radius;

    /**
     * Polygon corners as LatLng objects; null when the key is absent.
     */
    @JsonProperty("polygon")
    public List<LatLng> polygon;

    @JsonProperty("navigational_lat")
    public Float navigationalLat;

    @JsonProperty("navigational_lng")
    public Float navigationalLng;

    @JsonProperty("pickup_description")
    public String pickupDescription;

    @JsonProperty("return_description")
    public String returnDescription;

    @JsonProperty("street")
    public String street;

    @JsonProperty("street_number")
    public String streetNumber;

    @JsonProperty("zipcode")
    public String zipcode;

    @JsonProperty("town")
    public String town;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            // A null string or bad JSON yields a null Location here, not an exception.
            return Location.fromJSON(in.readString());
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Location fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            // Any IOException that Jackson throws, such as one for malformed JSON or a mistyped
            // value, is caught below and becomes null.
            return getObjectMapper().readValue(data, Location.class);
        } catch (IOException e) {
            return null;
        }
    }
}
