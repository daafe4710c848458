// Stand-in for the Google Maps SDK (Play services): a filled polygon, maybe with holes, on the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends MapObject {

    private final List<LatLng> mPoints;
    private final List<List<LatLng>> mHoles;
    private final float mStrokeWidth;
    private final int mStrokeColor;
    private final int mFillColor;

    public Polygon(PolygonOptions options, List<MapObject> owner, Runnable onChange) {
        // This stub fixes z-index at 0 and keeps shape and colours final; the maps SDK's Polygon
        // takes zIndex from its options and has setters such as setPoints and setFillColor.
        super(owner, onChange, 0f);
        mPoints = new ArrayList<>(options.mPoints);
        mHoles = new ArrayList<>(options.mHoles);
        mStrokeWidth = options.mStrokeWidth;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        addRing(path, mPoints, projection);
        for (List<LatLng> hole : mHoles) {
            addRing(path, hole, projection);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mFillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setColor(mStrokeColor);
        canvas.drawPath(path, paint);
    }

    static void addRing(Path path, List<LatLng> ring, Projection projection) {
        for (int i = 0; i < ring.size(); i++) {
            Point p = projection.toScreenLocation(ring.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
    }
}
