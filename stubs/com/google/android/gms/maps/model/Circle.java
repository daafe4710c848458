// Stand-in for the Google Maps SDK (Play services): a circle of a radius in metres on the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Circle extends MapObject {

    private LatLng mCenter;
    private double mRadius;
    private final float mStrokeWidth;
    private final int mStrokeColor;
    private final int mFillColor;

    public Circle(CircleOptions options, List<MapObject> owner, Runnable onChange) {
        super(owner, onChange, 0f);
        if (options.mCenter == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeWidth = options.mStrokeWidth;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
        changed();
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
        changed();
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        Point c = projection.toScreenLocation(mCenter);
        // The radius is scaled at the centre's latitude and drawn as a flat screen circle, whereas
        // the SDK draws a circle on the earth's surface.
        float r = (float) (mRadius / projection.metersPerPixel(mCenter.latitude));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mFillColor);
        canvas.drawCircle(c.x, c.y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setColor(mStrokeColor);
        canvas.drawCircle(c.x, c.y, r, paint);
    }
}
