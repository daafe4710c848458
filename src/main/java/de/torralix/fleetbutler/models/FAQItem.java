/*
 * Holds one help topic with its public fields and a list of steps. It crosses a Parcel as a single
 * string: writeToParcel turns the whole object into JSON with Jackson, and CREATOR parses that
 * string back into a new instance.
 */
package de.torralix.fleetbutler.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * One help topic of a vehicle model from assets/faq.json, with its steps. Parcelled as its JSON.
 */
public class FAQItem implements Parcelable {

    public String label;
    public String title;
    public String description;
    public String imageUrl;
    public String category;
    public List<FAQStep> faqSteps;

    public static class FAQStep {
        public String label;
        public String title;
        public String info;
    }

    public static final Parcelable.Creator<FAQItem> CREATOR = new Parcelable.Creator<FAQItem>() {
        @Override
        public FAQItem createFromParcel(Parcel in) {
            try {
                // A string Jackson cannot parse gives null instead of an item, so an array read
                // from a Parcel can contain null entries.
                return new ObjectMapper().readValue(in.readString(), FAQItem.class);
            } catch (JsonProcessingException e) {
                return null;
            }
        }

        @Override
        public FAQItem[] newArray(int size) {
            return new FAQItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // A new ObjectMapper is created on every write. The nested steps travel inside the
            // same string. If serialisation fails, a null string is written in place of the item.
            dest.writeString(new ObjectMapper().writeValueAsString(this));
        } catch (JsonProcessingException e) {
            dest.writeString(null);
        }
    }
}
