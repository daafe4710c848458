/*
 * Represents a provider as read from JSON, with an id, a name, an image and a list of tariffs. The
 * fromJSON method parses the JSON with the mapper from BaseModel. CREATOR restores an instance
 * from a Parcel by reading one JSON string and handing it to fromJSON. A null string or JSON that
 * cannot be read gives null.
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
 * Unknown JSON keys are ignored, so new server fields do not break the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Provider extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("image")
    public Image image;

    @JsonProperty("tariffs")
    public List<Tariff> tariffs;

    /**
     * Equality requires the same runtime class and matching id, name, image and tariffs, where a
     * null field equals only a null field. Tariffs are compared with List.equals, so both the
     * order and the elements must match.
     */
    @Override
    public boolean equals(Object otherObject) {
        if ((otherObject != null) && (getClass().equals(otherObject.getClass()))) {
            Provider otherInstance = (Provider) otherObject;

            return (((this.id == null && otherInstance.id == null) || (this.id != null && this.id.equals(otherInstance.id))) &&
                    ((this.name == null && otherInstance.name == null) || (this.name != null && this.name.equals(otherInstance.name))) &&
                    ((this.image == null && otherInstance.image == null) || (this.image != null && this.image.equals(otherInstance.image))) &&
                    ((this.tariffs == null && otherInstance.tariffs == null) || (this.tariffs != null && this.tariffs.equals(otherInstance.tariffs))));
        } else {
            return false;
        }
    }

    /**
     * Expects the parcel to hold exactly one string of JSON; if readString returns null, null is
     * returned instead of an empty Provider.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            String data = in.readString();
            if (data != null) {
                return Provider.fromJSON(data);
            } else {
                return null;
            }
        }

        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    /**
     * A null input returns null before the mapper is used. Any IOException from readValue, such as
     * malformed JSON, is caught and turned into null.
     */
    public static Provider fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Provider.class);
        } catch (IOException e) {
            return null;
        }
    }
}
