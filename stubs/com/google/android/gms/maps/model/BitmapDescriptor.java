// Stand-in for the Google Maps SDK (Play services): an image for a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Holds the bitmap a marker is drawn with. */
public final class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
