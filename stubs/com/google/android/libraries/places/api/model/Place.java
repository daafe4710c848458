// Stand-in for the Places SDK (Google server): a place as the autocomplete returns it.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/** Holds only the fields that were asked for; the others read null. */
public final class Place implements Parcelable {

    /**
     * The Places SDK's Place.Field has many more values, such as PHONE_NUMBER and TYPES, and its
     * Place has matching getters; this stub keeps only these four.
     */
    public enum Field { ID, NAME, ADDRESS, LAT_LNG }

    private final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;

    private Place(String id, String name, String address, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    @Override
    public String toString() {
        return "Place{id=" + mId + ", name=" + mName + ", address=" + mAddress + ", latLng=" + mLatLng + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String mId;
        private String mName;
        private String mAddress;
        private LatLng mLatLng;

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            mLatLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(mId, mName, mAddress, mLatLng);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeParcelable(mLatLng, flags);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in.readString(), in.readString(), in.readString(),
                    in.readParcelable(LatLng.class.getClassLoader()));
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
