package de.torralix.fleetbutler_sdk.special_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.TimeZone;

/**
 * Base of every API model. A model travels through a Parcel as one JSON string, so each
 * model's CREATOR only has to read that string back with its fromJSON.
 */
public abstract class BaseModel implements Parcelable {

    private static ObjectMapper sObjectMapper;

    /**
     * One shared mapper: unknown properties are skipped, null fields are left out (so a request
     * body only carries what the caller set), times are ISO 8601 text in the device's time zone
     * and enums are written with their wire string (toString).
     */
    public static synchronized ObjectMapper getObjectMapper() {
        if (sObjectMapper == null) {
            sObjectMapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                    .configure(SerializationFeature.WRITE_ENUMS_USING_TO_STRING, true)
                    .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .setTimeZone(TimeZone.getDefault());
        }
        return sObjectMapper;
    }

    /**
     * Returns the model as JSON, or null if it can't be written.
     */
    public String toJSON() {
        try {
            return getObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJSON());
    }
}
