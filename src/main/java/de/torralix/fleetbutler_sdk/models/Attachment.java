package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * A document (terms, insurance conditions...) with its download URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment extends BaseModel {

    @JsonProperty("url")
    public String url;

    @JsonProperty("kind")
    public EnumAttachmentKind kind;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return Attachment.fromJSON(in.readString());
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static Attachment fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, Attachment.class);
        } catch (IOException e) {
            return null;
        }
    }
}
