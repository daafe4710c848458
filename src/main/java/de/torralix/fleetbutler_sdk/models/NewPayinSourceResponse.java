package de.torralix.fleetbutler_sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;

/**
 * Data to set up a new payin source with the payment provider.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewPayinSourceResponse extends BaseModel {

    @JsonProperty("new_payin_source_setup_url")
    public String newPayinSourceSetupUrl;

    @JsonProperty("payment_public_key")
    public String paymentPublicKey;

    @JsonProperty("payment_client_secret")
    public String paymentClientSecret;

    /**
     * Expects the parcel to hold the whole object as one JSON string.
     */
    public static final Parcelable.Creator<NewPayinSourceResponse> CREATOR = new Parcelable.Creator<NewPayinSourceResponse>() {
        @Override
        public NewPayinSourceResponse createFromParcel(Parcel in) {
            return NewPayinSourceResponse.fromJSON(in.readString());
        }

        public NewPayinSourceResponse[] newArray(int size) {
            return new NewPayinSourceResponse[size];
        }
    };

    /**
     * Returns null for null input and for any parse failure.
     */
    public static NewPayinSourceResponse fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            return getObjectMapper().readValue(data, NewPayinSourceResponse.class);
        } catch (IOException e) {
            return null;
        }
    }
}
