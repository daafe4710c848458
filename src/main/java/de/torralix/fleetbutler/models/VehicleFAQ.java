/*
 * Carries one vehicle model's help entries between components as a single parcelled string.
 * writeToParcel turns the whole object into JSON with a new Jackson ObjectMapper, and CREATOR
 * reads that string back into a fresh instance.
 */
package de.torralix.fleetbutler.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * The help topics of one vehicle model, as assets/faq.json lists them. Parcelled as its JSON.
 */
public class VehicleFAQ implements Parcelable {

    public String model;
    public List<FAQItem> faqItems;

    public static final Parcelable.Creator<VehicleFAQ> CREATOR = new Parcelable.Creator<VehicleFAQ>() {
        @Override
        public VehicleFAQ createFromParcel(Parcel in) {
            try {
                // Reads the one string that writeToParcel wrote; text that Jackson cannot map
                // gives null instead of an object.
                return new ObjectMapper().readValue(in.readString(), VehicleFAQ.class);
            } catch (JsonProcessingException e) {
                return null;
            }
        }

        @Override
        public VehicleFAQ[] newArray(int size) {
            return new VehicleFAQ[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(new ObjectMapper().writeValueAsString(this));
        } catch (JsonProcessingException e) {
            dest.writeString(null);
        }
    }
}
