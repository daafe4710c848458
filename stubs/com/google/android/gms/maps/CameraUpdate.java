// Stand-in for the Google Maps SDK (Play services): a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a new target (keeping or setting the zoom) or a bounds to fit into a box of the map's
 * size or a given size, less padding on each side.
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /** The camera after this update, for a map of mapWidth x mapHeight pixels. */
    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (mBounds == null) {
            float zoom = Float.isNaN(mZoom) ? current.zoom : mZoom;
            return new CameraPosition(mTarget, clamp(zoom), current.tilt, current.bearing);
        }
        int width = mWidth > 0 ? mWidth : mapWidth;
        int height = mHeight > 0 ? mHeight : mapHeight;
        double west = Projection.mercatorX(mBounds.southwest.longitude);
        double east = Projection.mercatorX(mBounds.northeast.longitude);
        if (east < west) east += 1;
        double north = Projection.mercatorY(mBounds.northeast.latitude);
        double south = Projection.mercatorY(mBounds.southwest.latitude);
        double boxWidthDp = Math.max(1, width - 2 * mPadding) / density;
        double boxHeightDp = Math.max(1, height - 2 * mPadding) / density;
        double zoomX = east > west ? Math.log(boxWidthDp / ((east - west) * 256)) / Math.log(2) : MAX_ZOOM;
        double zoomY = south > north ? Math.log(boxHeightDp / ((south - north) * 256)) / Math.log(2) : MAX_ZOOM;
        double centerX = (west + east) / 2;
        LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2), centerX * 360.0 - 180.0);
        return new CameraPosition(center, clamp((float) Math.min(zoomX, zoomY)), current.tilt, current.bearing);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
