// Stand-in for the Google Maps SDK (Play services): what markers and shapes on the map share.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;

import com.google.android.gms.maps.Projection;

import java.util.List;

/**
 * A drawn object kept in its map's object list. Every change asks the map to redraw; remove()
 * takes the object off the map.
 */
public abstract class MapObject {

    private final List<MapObject> mOwner;
    private final Runnable mOnChange;
    private float mZIndex;
    private Object mTag;

    protected MapObject(List<MapObject> owner, Runnable onChange, float zIndex) {
        mOwner = owner;
        mOnChange = onChange;
        mZIndex = zIndex;
    }

    public void remove() {
        if (mOwner.remove(this)) {
            changed();
        }
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
        changed();
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    protected void changed() {
        mOnChange.run();
    }

    /** Draws the object at the screen points the projection gives for its coordinates. */
    public abstract void draw(Canvas canvas, Projection projection);
}
