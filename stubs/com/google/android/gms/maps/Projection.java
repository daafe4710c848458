// Stand-in for the Google Maps SDK (Play services): turns coordinates into screen points and back.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of one camera position onto a map of a given size, as the maps SDK
 * does it: the world is 256 dp wide at zoom 0 and doubles with each zoom level, and the camera
 * target sits in the middle of the area left inside the map padding.
 */
public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDensity;
    private final double mWorldPx;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mCenterX = padding[0] + (width - padding[0] - padding[2]) / 2f;
        mCenterY = padding[1] + (height - padding[1] - padding[3]) / 2f;
        mDensity = density;
        mWorldPx = 256.0 * Math.pow(2, camera.zoom) * density;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(mCamera.target.longitude);
        // The shorter way round the globe.
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double dy = mercatorY(location.latitude) - mercatorY(mCamera.target.latitude);
        return new Point((int) Math.round(mCenterX + dx * mWorldPx), (int) Math.round(mCenterY + dy * mWorldPx));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mercatorX(mCamera.target.longitude) + (point.x - mCenterX) / mWorldPx;
        double y = mercatorY(mCamera.target.latitude) + (point.y - mCenterY) / mWorldPx;
        return new LatLng(latitudeOf(y), x * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        double west = nearLeft.longitude;
        double east = farRight.longitude;
        // A map wider than the world shows every longitude.
        if (mWidth >= mWorldPx) {
            west = -180.0;
            east = 179.999999;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west), new LatLng(farRight.latitude, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** Ground metres one screen pixel spans at this latitude. */
    public double metersPerPixel(double latitude) {
        return 40075016.686 * Math.cos(Math.toRadians(latitude)) / mWorldPx;
    }

    public float getDensity() {
        return mDensity;
    }

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        double y = Math.max(0, Math.min(1, mercatorY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
