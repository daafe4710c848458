// Stand-in for the Google Maps SDK (Play services): how a new marker looks and where it sits.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    float mAnchorU = 0.5f;
    float mAnchorV = 1f;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /** The icon point, as fractions of its width and height, that sits on the position. */
    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
