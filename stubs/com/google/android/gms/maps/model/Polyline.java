// Stand-in for the Google Maps SDK (Play services): a line through points on the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject {

    private final List<LatLng> mPoints;
    private final int mColor;

    public Polyline(PolylineOptions options, List<MapObject> owner, Runnable onChange) {
        super(owner, onChange, options.mZIndex);
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        Path path = new Path();
        for (int i = 0; i < mPoints.size(); i++) {
            Point p = projection.toScreenLocation(mPoints.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // Width is fixed here because PolylineOptions in this stub has no width; the maps SDK sets
        // it with PolylineOptions.width or Polyline.setWidth.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // The SDK's default width is 10 px.
        paint.setStrokeWidth(10f);
        paint.setColor(mColor);
        canvas.drawPath(path, paint);
    }
}
