/*
 * Holds one family record read from JSON: its id, name, an organizer, a list of member persons and
 * an invite URL. The fromJSON method fills the fields through the object mapper from BaseModel.
 * CREATOR rebuilds an instance from a Parcel by reading one JSON string and passing it to
 * fromJSON. On both paths, null or unreadable input yields null instead of an exception.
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
 * JSON keys that have no matching field are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Family extends BaseModel {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("organizer")
    public Person organizer;

    @JsonProperty("members")
    public List<Person> members;

    @JsonProperty("invite_url")
    public String inviteUrl;

    /**
     * Two instances are equal only if they are of exactly the same runtime class and all five
     * fields match, where null equals only null. The members lists are compared with List.equals,
     * so element order counts: the same persons in a different order are not equal.
     */
    @Override
    public boolean equals(Object otherObject) {
        if ((otherObject != null) && (getClass().equals(otherObject.getClass()))) {
            Family otherInstance = (Family) otherObject;

            return (((this.id == null && otherInstance.id == null) || (this.id != null && this.id.equals(otherInstance.id))) &&
                    ((this.name == null && otherInstance.name == null) || (this.name != null && this.name.equals(otherInstance.name))) &&
                    ((this.organizer == null && otherInstance.organizer == null) || (this.organizer != null && this.organizer.equals(otherInstance.organizer))) &&
                    ((this.members == null && otherInstance.members == null) || (this.members != null && this.members.equals(otherInstance.members))) &&
                    ((this.inviteUrl == null && otherInstance.inviteUrl == null) || (this.inviteUrl != null && this.inviteUrl.equals(otherInstance.inviteUrl))));
        } else {
            return false;
        }
    }

    /**
     * Reads a single string from the parcel and parses it as this object's JSON; a null string
     * gives a null Family.
     */
    public static final Parcelable.Creator<Family> CREATOR = new Parcelable.Creator<Family>() {
        @Override
        public Family createFromParcel(Parcel in) {
            String data = in.readString();
            if (data != null) {
                return Family.fromJSON(data);
            } else {
                return null;
            }
        }

        public Family[] newArray(int size) {
            return new Family[size];
        }
    };

    /**
     * Returns null for null input. Malformed JSON makes readValue throw a subclass of IOException,
     * which is caught, so the caller gets null and must check for it.
     */
    public static Family fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Family.class);
        } catch (IOException e) {
            return null;
        }
    }
}
