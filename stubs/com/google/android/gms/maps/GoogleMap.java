// Stand-in for the Google Maps SDK (Play services): the map shown by a MapView.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the markers and shapes, the camera and the listeners, and draws itself into its view.
 * Camera moves report to the listeners the way the SDK does, on the main thread after the call
 * returns: move started, then (for an animation, after its duration) finish and idle. A newer
 * move cancels an animation still running. Taps and drags on the view reach the marker click,
 * map click and camera listeners.
 */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<MapObject> mObjects = new ArrayList<>();
    private final Runnable mRedraw;
    private final UiSettings mUiSettings = new UiSettings();
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
    private MapStyleOptions mMapStyle;
    private boolean mMyLocationEnabled;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private Runnable mRunningAnimation;
    private CancelableCallback mRunningCallback;

    GoogleMap(View view) {
        mView = view;
        mRedraw = view::invalidate;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, mObjects, mRedraw));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(options, mObjects, mRedraw));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(options, mObjects, mRedraw));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(options, mObjects, mRedraw));
    }

    private <T extends MapObject> T add(T object) {
        mObjects.add(object);
        mRedraw.run();
        return object;
    }

    /** Removes every marker and shape. */
    public void clear() {
        mObjects.clear();
        mRedraw.run();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        mRedraw.run();
    }

    /** False when the style is not a JSON array of style rules; the map keeps its old style then. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mMapStyle = style;
        return true;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** Needs a location permission, like the SDK. */
    public void setMyLocationEnabled(boolean enabled) {
        // Enabling only records the flag; draw() shows no location dot, unlike the SDK.
        if (enabled
                && mView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        int[] size = mapSize();
        return new Projection(mCamera, size[0], size[1], mPadding, density());
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(update);
        mHandler.post(() -> {
            moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            idle();
        });
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        mHandler.post(() -> moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION));
        mRunningCallback = callback;
        mRunningAnimation = () -> {
            mRunningAnimation = null;
            mRunningCallback = null;
            setCamera(update);
            if (callback != null) {
                callback.onFinish();
            }
            idle();
        };
        // The camera stays where it was until the delay ends and then jumps to the target, where
        // the SDK moves it step by step over the duration; a duration of zero or less runs at once
        // here, while the SDK throws IllegalArgumentException for it.
        mHandler.postDelayed(mRunningAnimation, Math.max(0, durationMs));
    }

    private void cancelAnimation() {
        if (mRunningAnimation != null) {
            mHandler.removeCallbacks(mRunningAnimation);
            mRunningAnimation = null;
            CancelableCallback callback = mRunningCallback;
            mRunningCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void setCamera(CameraUpdate update) {
        int[] size = mapSize();
        mCamera = update.apply(mCamera, size[0], size[1], density());
        mRedraw.run();
    }

    private void moveStarted(int reason) {
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void idle() {
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    /** A tap at a view point: the topmost marker under it, else the map itself. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        List<MapObject> byZ = sortedByZIndex();
        for (int i = byZ.size() - 1; i >= 0; i--) {
            if (byZ.get(i) instanceof Marker) {
                Marker marker = (Marker) byZ.get(i);
                RectF bounds = marker.getScreenBounds(projection);
                if (bounds.contains(x, y)) {
                    // The SDK's default also opens the marker's info window; this path only
                    // centres the camera.
                    if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                        // The SDK's default: centre the camera on the marker.
                        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 300, null);
                    }
                    return;
                }
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** A drag by the user: moves the camera against the finger, reported as a gesture. */
    void onDrag(float dx, float dy, boolean first) {
        if (!mUiSettings.isScrollGesturesEnabled()) return;
        if (first) {
            cancelAnimation();
            moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        Projection projection = getProjection();
        Point center = projection.toScreenLocation(mCamera.target);
        LatLng target = projection.fromScreenLocation(new Point(Math.round(center.x - dx), Math.round(center.y - dy)));
        mCamera = new CameraPosition(target, mCamera.zoom, mCamera.tilt, mCamera.bearing);
        mRedraw.run();
    }

    void onDragEnd() {
        if (mUiSettings.isScrollGesturesEnabled()) {
            idle();
        }
    }

    /**
     * Only a background colour and the objects are drawn, without the tiles and labels the SDK
     * draws; the map style only picks that colour.
     */
    void draw(Canvas canvas) {
        // A styled map gets the light land colour of the styles used here, else the SDK's beige.
        canvas.drawColor(mMapStyle != null ? 0xfff5f5f5 : 0xffe8e4dc);
        Projection projection = getProjection();
        for (MapObject object : sortedByZIndex()) {
            object.draw(canvas, projection);
        }
    }

    void cancelPending() {
        mHandler.removeCallbacksAndMessages(null);
        mRunningAnimation = null;
        mRunningCallback = null;
    }

    private List<MapObject> sortedByZIndex() {
        List<MapObject> sorted = new ArrayList<>(mObjects);
        Collections.sort(sorted, Comparator.comparingDouble(MapObject::getZIndex));
        return sorted;
    }

    /** The view's size, or the display's before the view is laid out. */
    private int[] mapSize() {
        // Before layout this falls back to the display size, so a newLatLngBounds without a size
        // fits the bounds to the display; the SDK instead throws IllegalStateException for such an
        // update while the map has no size.
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            return new int[]{mView.getWidth(), mView.getHeight()};
        }
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }
}
