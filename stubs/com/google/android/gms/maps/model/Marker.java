// Stand-in for the Google Maps SDK (Play services): a marker on the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import java.util.List;

/** Without an icon the marker is drawn as a 12 dp red dot. */
public final class Marker extends MapObject {

    private LatLng mPosition;
    private float mAnchorU;
    private float mAnchorV;
    private BitmapDescriptor mIcon;

    public Marker(MarkerOptions options, List<MapObject> owner, Runnable onChange) {
        super(owner, onChange, 0f);
        if (options.mPosition == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mPosition = options.mPosition;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        changed();
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        changed();
    }

    /** Where the icon lies on screen; taps inside it reach the marker. */
    public RectF getScreenBounds(Projection projection) {
        Point p = projection.toScreenLocation(mPosition);
        float w;
        float h;
        if (mIcon != null) {
            w = mIcon.mBitmap.getWidth();
            h = mIcon.mBitmap.getHeight();
        } else {
            w = h = 12 * projection.getDensity();
        }
        float left = p.x - mAnchorU * w;
        float top = p.y - mAnchorV * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        RectF bounds = getScreenBounds(projection);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mIcon != null) {
            Bitmap bitmap = mIcon.mBitmap;
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
        } else {
            // With no icon set the SDK shows its default pin image; this stub draws a plain red
            // oval instead.
            paint.setColor(Color.RED);
            canvas.drawOval(bounds, paint);
        }
    }
}
