// Stand-in for the Google Maps SDK (Play services): a fragment holding a MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Forwards its lifecycle to its MapView; getMapAsync waits for the view to exist. */
public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> mWaiting = new ArrayList<>();
    private MapView mMapView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView == null) {
            mWaiting.add(callback);
        } else {
            mMapView.getMapAsync(callback);
        }
    }

    /**
     * Only create, save-state and destroy reach the view in this stub; the SDK fragment also
     * passes on start, resume, pause, stop and low memory.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext());
        mMapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : mWaiting) {
            mMapView.getMapAsync(callback);
        }
        mWaiting.clear();
        return mMapView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }
}
